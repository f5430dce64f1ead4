package com.zoho.mickey.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The HA node's current role, read from its FOSNodeDetails row: the node whose STATUS is
 * "serving" is the MASTER, any other node a SLAVE.
 */
public class HAImpl implements HA {

	private static final String SERVING = "serving";

	public static String getCurrentMode() throws Exception {
		String ipaddr = HAUtil.getHAConfig().ipaddr();
		DataObject dataObject = DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL));
		// A missing row, or any STATUS other than exactly "serving", gives SLAVE.
		if (!dataObject.isEmpty() && SERVING.equals(dataObject.getFirstValue("FOSNodeDetails", "STATUS"))) {
			return Mode.MASTER.toString();
		}
		return Mode.SLAVE.toString();
	}
}
