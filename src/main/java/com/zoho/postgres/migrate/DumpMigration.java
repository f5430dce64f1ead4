/*
 * Upgrades PostgreSQL across a major version by dump and restore: the old installation's pg_dump
 * and pg_dumpall read the source server and the new installation's psql replays their output into
 * the destination. doMajorUpgrade derives both connection property sets from one config, prepares
 * a dump directory, and loads a handler class chosen by the target major version. The handler
 * moves roles first, then schema (pre-data), table data, sequence positions, and constraints and
 * indexes (post-data), and finally privileges. Pre-data and post-data pass through an SQL file
 * that is rewritten before psql reads it, while data is piped straight from dump to restore.
 * Progress is recorded on the shared MigrationStatus singleton and reported through the config's
 * notifier.
 */
package com.zoho.postgres.migrate;

import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Migration strategy whose only override, doMajorUpgrade, hands the work to a DataMigrationHandler
 * picked by getDataMigrationClass.
 */
public class DumpMigration extends BundledPGMigration {
	private static final Logger LOGGER = Logger.getLogger(DumpMigration.class.getName());

	/**
	 * Returns SUCCESS only when the handler returns true. A false result becomes a
	 * RuntimeException, an empty or null handler class name becomes an IllegalArgumentException,
	 * and any exception from the handler propagates unchanged. Both property sets are clones, so
	 * the put calls below never change the config's own properties.
	 */
	@Override
	protected MigrationResult doMajorUpgrade(MigrationConfig upgradeConfig) throws Exception {
		Properties srcDbParams = (Properties) upgradeConfig.getSrcDbParams().clone();
		Properties destDbParams = (Properties) srcDbParams.clone();

		// From here the source set uses new_url and new_port, while the destination set keeps the
		// config's url and Port. If either new_ key is missing, Hashtable.put rejects the null
		// value with a NullPointerException.
		srcDbParams.put("url", srcDbParams.getProperty("new_url"));
        srcDbParams.put("Port", srcDbParams.getProperty("new_port"));
		// Both URLs are stripped because each is later opened on its own JDBC connection by
		// migrateSequences.
		if(upgradeConfig.isSSLDisabled()) {
			String destUrl = destDbParams.getProperty("url");
			destUrl = MigrationUtil.disableSSLInJDBCUrl(destUrl);
			destDbParams.put("url", destUrl);
			LOGGER.log(Level.INFO, "Disabling ssl in destination jdbc url");
			
			String srcUrl = srcDbParams.getProperty("url");
			srcUrl = MigrationUtil.disableSSLInJDBCUrl(srcUrl);
			srcDbParams.put("url", srcUrl);
			LOGGER.log(Level.INFO, "Disabling ssl in source jdbc url");
		}
			
		destDbParams.put("superuser_pass", srcDbParams.getProperty("superuser_pass")); // for Auth
		// migrateSection writes pre-data and post-data SQL files into this directory and deletes
		// them again afterwards.
		File scriptDir = new File(upgradeConfig.getBackupLocation() + File.separator + "_pgupgrade");
		// A failed mkdirs is only logged; the run continues and the ownership and permission
		// changes below are still attempted on the path.
		if (!scriptDir.exists()) {
			LOGGER.log(Level.INFO, "Creating script directory :: {0}, status :: {1}", new Object[] { scriptDir, (scriptDir.mkdirs()) });
		}
		// The directory is given to the postgres user (700) so that dump files can be written there
		// when the tools run as that user through su (see getSudoCommand), and by no other user.
		MigrationUtil.changeOwnershipOfFile(scriptDir.getAbsolutePath(), "postgres", "postgres", true);
		MigrationUtil.changePermissionOfFile(scriptDir.getAbsolutePath(), "700");

		// The start time is taken before the handler runs, so the logged total covers every phase.
		// If the handler throws, no end time is recorded.
		MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());

		String dataMigrationClass = getDataMigrationClass(upgradeConfig);
		if (dataMigrationClass != null && !dataMigrationClass.isEmpty()) {
			// The class is loaded by name through the context class loader, so an override of
			// getDataMigrationClass can name any handler that has a no-argument constructor
			// reachable from here.
			DataMigrationHandler dataMigrationHandler = (DataMigrationHandler) Thread.currentThread().getContextClassLoader().loadClass(dataMigrationClass).newInstance();
			boolean execStatus = dataMigrationHandler.handleMigration(upgradeConfig, srcDbParams, destDbParams, scriptDir);
			MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
			// Integer division truncates to whole seconds, so 12,345 ms is logged as 12sec.
			LOGGER.info("Total time taken for migration :: " + (MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) / 1000 + "sec");
			if (!execStatus) {
				throw new RuntimeException("PostgreSQL upgrade failed.");
			}
		} else {
			throw new IllegalArgumentException("Data Migration Class cannot be null or empty");
		}
		
		return MigrationResult.SUCCESS;
	}
	
	/**
	 * A target major of 14 or higher selects PG14MigrationHandler; 13, for example, selects
	 * DefaultMigrationHandler. This implementation never returns null, but the caller still checks
	 * because subclasses may override it.
	 */
	protected String getDataMigrationClass(MigrationConfig migrationConfig) {
		String dataMigrationClass;

		if (migrationConfig.getNewVersion().getMajor() >= 14) {
			dataMigrationClass = PG14MigrationHandler.class.getName();
		} else {
			dataMigrationClass = DefaultMigrationHandler.class.getName();
		}

		return dataMigrationClass;
	}

	/**
	 * Contract for a migration strategy: return true on success. A false return makes
	 * doMajorUpgrade throw, and exceptions pass through unchanged.
	 */
	protected interface DataMigrationHandler {
		boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception;
	}
	
	/**
	 * Runs a migration as a fixed sequence of dump and restore steps. Every protected step can be
	 * overridden, and PG14MigrationHandler reuses all of them.
	 */
	static class DefaultMigrationHandler implements DataMigrationHandler {
		
		/**
		 * Roles and pre-data always run first and privileges always run last. In between there is
		 * either a single full-database pass or a schema, batched data, sequences, post-data
		 * sequence, depending on whether any skip tables are recorded.
		 */
		@Override
		public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
			dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

			List<String> skipTableList = MigrationStatus.getStatus().getSkipTables();
			List<String> tableList = MigrationStatus.getStatus().getTables();

			if (skipTableList.isEmpty()) {
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Database");
				// Section.ALL sets no --section, -f or -a option in getDumpCommand, so the whole
				// database is dumped to stdout and piped into psql in one step.
				migrateSection(migrationConfig, scriptDir, Section.ALL, srcDbParams, destDbParams, null, null, Collections.emptyList(), null);
			} else {
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
				migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, Collections.emptyList(), null);

				// There is one batch per 100 tables, rounded up: 250 tables give ceil(2.5) = 3
				// batches of 100, 100 and 50.
				int totalBatch = (int) Math.ceil(tableList.size() / 100.0);
				int runningBatch = 1;
				List<String> tableListBatch = new ArrayList<String>(100);
				for (int i = 0; i < tableList.size(); i++) {
					String tableName = tableList.get(i);
					tableListBatch.add(tableName);
					// A batch is flushed when it reaches 100 entries or when the last table is
					// added. With 250 tables, flushes happen at i = 99, 199 and 249. An empty
					// table list makes no DATA call.
					if (tableListBatch.size() % 100 == 0 || i + 1 == tableList.size()) {
						migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
						
						//TODO: What to do about skipTableList 
						migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, null, Collections.emptyList(), null);
						tableListBatch.clear();
						runningBatch++;
					}
				}

				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating sequences");
				// The data batches dump only the tables named with -t, so sequence positions are
				// set afterwards from the source's live values.
				migrateSequences(migrationConfig, scriptDir, srcDbParams, destDbParams);
				
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
				// Post-data runs after all rows are loaded, so constraints and indexes are built
				// only once, over the complete data.
				migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, Collections.emptyList(), null);
			}

			dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

			return true;
		}
		
		/**
		 * Roles are copied only when the old major version is known and is at least 10; a null old
		 * version skips that step. Next, pre-data is copied for template1, then for the configured
		 * database. For the configured database, "*.*" is passed as a -T pattern, which excludes
		 * every table in every schema, and each schema from getAvailableSchemas is excluded with
		 * -N.
		 */
		protected void dumpRolesAndPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
			String pg_Home = migrationConfig.getDbHome().getAbsolutePath();
			String pg_oldHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
			PGVersion oldVersion = migrationConfig.getOldVersion();
			
			// dumping global objects (roles) when the old PG version is 10 or above
			if(oldVersion != null && oldVersion.getMajor() >= 10) {
				LOGGER.log(Level.INFO, "Migrating user roles and privileges");
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");
				
				List<String> dumpAllCommand = getDumpAllCommand(pg_oldHome, scriptDir, srcDbParams);
				List<String> restoreCommand = getRestoreCommand(pg_Home, destDbParams, null, null);
				
				String password = (String) destDbParams.get("superuser_pass");
				
				// The restore command is appended after the "|" token exactly as built, outside
				// any su wrapping that getDumpAllCommand applied to the dump side.
				dumpAllCommand.add("|");
				dumpAllCommand.addAll(restoreCommand);

				try {
					// The same superuser password is placed in PGPASSWORD for both sides of the
					// pipe, because execute sets it once for the whole command line.
					execute(dumpAllCommand, password, true);
				} catch (MigrationFailureException e) {
					throw new MigrationFailureException("Role Migration failed", e);
				}
			}

			List<String> schemasToExclude = MigrationStatus.getStatus().getAvailableSchemas();
			
			//dumping predata for template1 db // TODO: Add all databases to dump the values instead of template1
			migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, Collections.emptyList(), "template1");
			//dumping predata for the configured db
			migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, Arrays.asList("*.*"), schemasToExclude, null);
		}

		/**
		 * Mirrors the pre-data pass: post-data for template1, then for the configured database
		 * with all tables excluded by "*.*". No schemas are excluded here.
		 */
		protected void dumpPostDataPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
			String pg_Home = migrationConfig.getDbHome().getAbsolutePath();
			String pg_oldHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
			
			LOGGER.log(Level.INFO, "Dumping post data privileges");
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");
			
			//dumping postdata for template1 db // TODO: Add all databases to dump the values instead of template1
			migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, Collections.emptyList(), "template1");

			//dumping postdata for the configured db
			migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, Arrays.asList("*.*"), Collections.emptyList(), null);
		}
		
		/**
		 * Reads every sequence's position on the source and applies it on the destination with
		 * setval. The helper function is created in pg_temp, so it exists only for the source
		 * connection's session and is gone when that connection closes. Both connections use the
		 * username and password properties, not superuser_pass.
		 */
		protected void migrateSequences(MigrationConfig migrationConfig, File scriptDir, Properties srcDbParams, Properties destDbParams) throws Exception {
			LOGGER.log(Level.INFO, "Migrating sequence values");
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Sequences");
			
			String createFunctionQuery = "CREATE OR REPLACE FUNCTION pg_temp.get_sequence_setvals() RETURNS SETOF TEXT AS $BODY$ " +
					"DECLARE " +
						"seq_record RECORD; " +
						"last_val BIGINT; " +
						"is_called BOOLEAN; " + 
					"BEGIN "+
						"FOR seq_record IN SELECT n.nspname, c.relname FROM pg_class c JOIN pg_namespace n ON " +
                        "n.oid = c.relnamespace WHERE c.relkind = 'S' LOOP " +
						
                        "EXECUTE format('SELECT last_value, is_called FROM %I.%I', " +
                            "seq_record.nspname, seq_record.relname) INTO last_val, is_called; " +
								
						"RETURN NEXT format('SELECT pg_catalog.setval(%L, %s, %L);', " +
                        	"seq_record.nspname || '.' || seq_record.relname, last_val, is_called); " +
					"END LOOP; " +
					"END; " +
					"$BODY$ LANGUAGE plpgsql;";
			
	        String getSequencesQuery = "SELECT * FROM pg_temp.get_sequence_setvals();";
	        
	        int sequencesCount = 0;

	        try (Connection srcConn = DriverManager.getConnection(
	                srcDbParams.getProperty("url"),
	                srcDbParams.getProperty("username"),
	                srcDbParams.getProperty("password"));
	        		
	            Connection destConn = DriverManager.getConnection(
	                destDbParams.getProperty("url"),
	                destDbParams.getProperty("username"),
	                destDbParams.getProperty("password"))) {
		    	 
		    	// execute a query to create the function
		    	try (Statement srcStmt = srcConn.createStatement()) {
					// The function must be created and queried on the same srcConn, because
					// pg_temp objects are not visible from other sessions.
					srcStmt.execute(createFunctionQuery);
				} catch (SQLException e) {
					throw new MigrationFailureException("Failed to create sequence function on source database", e);
				}
		    	
	            // execute a query to get the sequence values
	            try (Statement srcStmt = srcConn.createStatement();
		    		
	                ResultSet rs = srcStmt.executeQuery(getSequencesQuery);
	                // create a statement for the destination connection
	                Statement destStmt = destConn.createStatement()) {
	            	
	                // Autocommit is turned off so all setval statements are committed together at
	                // the end. PostgreSQL does not roll back setval, though, so a failure partway
	                // through leaves earlier values already applied.
	                destConn.setAutoCommit(false);
	                
	                // iterate over the setval statements of all sequences
	                while (rs.next()) {
	                    //execute the query to set the sequence values on the destination connection
	                	String setvalStatement = rs.getString(1);
	                	LOGGER.log(Level.FINE, "Executing sequence migration: {0}", setvalStatement);
	                	
	                	try {
							destStmt.execute(setvalStatement);
							sequencesCount++;
						} catch (SQLException e) {
							LOGGER.log(Level.SEVERE, "Failed to execute setval: {0}", setvalStatement);
							// The first failing statement stops the loop. It is logged at SEVERE
							// and rethrown, and try-with-resources closes both connections.
							throw new MigrationFailureException("Failed to set sequence value", e);
						}
	                }
	                
	                destConn.commit();
	                LOGGER.log(Level.INFO, "Successfully migrated {0} sequence(s)", sequencesCount);
	            }
	            catch (SQLException e) {
					throw new MigrationFailureException("Sequence migration failed", e);
				}
	        } catch (SQLException e) {
				// Covers connection failures and errors raised while closing the connections.
				throw new MigrationFailureException("Failed to establish database connection for sequence migration", e);
			}
		}

		/**
		 * Builds a pg_dumpall command from the old installation's bin directory. It connects as
		 * postgres to the source Port with -r (roles only) and -w, so no password prompt can block
		 * the run; the password comes from PGPASSWORD set in execute. On Linux as root the command
		 * is wrapped through su.
		 */
		protected List<String> getDumpAllCommand(String pg_oldHome, File scriptDir, Properties srcDbParams) {
			// BEFORE USE: ensure "127.0.0.1 localhost" is present in /etc/hosts. It indicates the IP address of the localhost.
			String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
			
			List<String> commandList = new ArrayList<>();
			commandList.add(MigrationUtil.encloseQuotes(pg_oldHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dumpall.exe" : "pg_dumpall")));
			commandList.add("-U");
			commandList.add("postgres");
			commandList.add("-p");
			commandList.add(String.valueOf(srcDbParams.get("Port")));
			commandList.add("-h");
			commandList.add(hostAddress);
			commandList.add("-r"); // dump roles only
			commandList.add("-w");
			
			// The directory path, the old home and "*.*" are passed as values to encode, so any
			// argument containing them is quoted inside the su shell string.
			List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), pg_oldHome, scriptDir.toString(), "*.*");

			if (sudoCommand != null) {
				return sudoCommand;
			}

			return commandList;
		}
		
		/**
		 * Legacy overload: true maps to excluding pg_catalog, false to excluding no schemas.
		 */
		@Deprecated
		protected List<String> getDumpCommand(String pg_oldHome, File scriptDir, Properties srcDbParams, List<String> tablesToInclude, List<String> tablesToExclude, Section section, boolean excludeCatalog, String database) {
			return getDumpCommand(pg_oldHome, scriptDir, srcDbParams, tablesToInclude, tablesToExclude, section, excludeCatalog ? Arrays.asList("pg_catalog") : Collections.emptyList(), database);
		}
		
		/**
		 * The options depend on the section. DATA adds -a, --disable-triggers, --section=data and
		 * -x and writes to stdout for piping. PRE_DATA and POST_DATA exclude one fixed table, add
		 * --section, add -N for each excluded schema, and write to the section's file with -f. ALL
		 * adds none of these. The database is the given one or, if null, DBName. The optional -t
		 * and -T lists are applied in every case.
		 */
		protected List<String> getDumpCommand(String pg_oldHome, File scriptDir, Properties srcDbParams, List<String> tablesToInclude, List<String> tablesToExclude, Section section, List<String> excludeSchemaList, String database) {
			// Matches any non-empty string containing at least one ASCII capital letter, such as
			// "Orders" but not "orders".
			Pattern textPattern = Pattern.compile("^(?=.*[A-Z]).+$");
			// BEFORE USE: ensure "127.0.0.1 localhost" is present in /etc/hosts. It indicates the IP address of the localhost.
			String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
			
			List<String> commandList = new ArrayList<>();
			commandList.add(MigrationUtil.encloseQuotes(pg_oldHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dump.exe" : "pg_dump")));
			commandList.add("-U");
			commandList.add("postgres");
			commandList.add("-p");
			commandList.add(String.valueOf(srcDbParams.get("Port")));
			commandList.add("-h");
			commandList.add(hostAddress);
			
	        if (section == Section.DATA) {
				commandList.add("-a");
				commandList.add("--disable-triggers");
				commandList.add("--section=" + section.name().toLowerCase(Locale.ENGLISH));
			}
			
			if (tablesToInclude != null && !tablesToInclude.isEmpty()) {
				for (String tableName : tablesToInclude) {
					commandList.add("-t");
                    // Schema and table are quoted separately by normalizeTableName, so
                    // "Sales.orders" keeps the case of the schema part only.
                    commandList.add(normalizeTableName(tableName, section));
				}
			}
			
			if (!Objects.isNull(tablesToExclude) && !tablesToExclude.isEmpty()) {
				for (String tableName : tablesToExclude) {
					commandList.add("-T");
					
					// Capitalised names are double-quoted so pg_dump keeps their case. On Windows,
					// and for DATA, the quotes are backslash-escaped (Orders becomes \"Orders\");
					// for pre-data and post-data on other systems they are plain ("Orders").
					if(textPattern.matcher(tableName).matches()) { //for table having upper case in name
						if(OSCheckUtil.isWindows()) {
                            commandList.add("\\\"" + tableName + "\\\"");
						} else if(section == Section.DATA) {
                            commandList.add("\\\"" + tableName + "\\\"");
						} else {
                            commandList.add("\"" + tableName + "\"");
						}
					} else {
						commandList.add(tableName);
					}
				}
			}
			
			if(section == Section.PRE_DATA || section == Section.POST_DATA) {
				String cstoreAutoExplainStats = "cstore_auto_explain_stats";
				commandList.add("-T");
				commandList.add("\"" + cstoreAutoExplainStats + "\"");
				
				// The enum name is turned into pg_dump's option value, so POST_DATA becomes
				// --section=post-data.
				commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
				
				if(excludeSchemaList != null && !excludeSchemaList.isEmpty()) {
					for(String schema: excludeSchemaList) {
						commandList.add("-N");
						commandList.add("\"" + schema + "\"");
					} 
				}
				
				// -f option should only be passed for 'pre-data' and 'post-data' sections.
				commandList.add("-f");

                // The file name is built from the section's string form, the same way
                // migrateSection builds the path it later edits, restores from and deletes.
                commandList.add(MigrationUtil.encloseQuotes(scriptDir + File.separator + section + ".sql"));
			}
			
			if (section == Section.DATA) {
				commandList.add("-x");
			}
			
			commandList.add("-w");
			// The database name is the last argument; a null database falls back to the configured
			// DBName.
			commandList.add(database == null ? srcDbParams.getProperty("DBName") : database);
			
			// On Windows, or when not running as root, getSudoCommand returns null and the plain
			// list is used.
			List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), pg_oldHome, scriptDir.toString(), "*.*");

			if (sudoCommand != null) {
				return sudoCommand;
			}

			return commandList;
		}
		
		/**
		 * Builds a psql command from the new installation's bin directory against the destination
		 * Port. With a file, psql runs it via -f; with a null file, psql reads stdin from the
		 * piped dump. -X skips any psqlrc startup file, and -w forbids a password prompt. This
		 * command is never wrapped through su.
		 */
		protected List<String> getRestoreCommand(String pg_Home, Properties destDbParams, Path file, String database) {
			// BEFORE USE: ensure "127.0.0.1 localhost" is present in /etc/hosts. It indicates the IP address of the localhost.
			String hostAddress = getHostAddress((String) destDbParams.get("Server"));
			
			List<String> commandList = new ArrayList<>();
			
			commandList.add(MigrationUtil.encloseQuotes(pg_Home + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "psql.exe" : "psql")));
			commandList.add("-U");
			commandList.add("postgres");
			commandList.add("-p");
			commandList.add(String.valueOf(destDbParams.get("Port")));
			commandList.add("-h");
			commandList.add(hostAddress);
			
			if (file != null) {
				commandList.add("-f");
				commandList.add(MigrationUtil.encloseQuotes(file.toString()));
			}
			
			commandList.add("-w");
			commandList.add("-X");
			commandList.add(database == null ? destDbParams.getProperty("DBName") : database);
			
			return commandList;
		}

		
		/**
		 * Returns null on Windows or when the current user is not root, and callers then run their
		 * list unchanged. As root it returns su postgres -m -c followed by a single shell string:
		 * cd into the directory, then every argument joined by spaces. Arguments that contain any
		 * of valuesToEncode are quoted, and an exact "*.*" is put in double quotes so the shell
		 * does not expand it as a glob. -m keeps the caller's environment, so PGPASSWORD set by
		 * execute still reaches the tool.
		 */
		protected List<String> getSudoCommand(List<String> commandList, String scriptDir, String...valuesToEncode) {
			// For windows, return null
			if (!OSCheckUtil.isWindows()) {
				boolean isLinuxRoot = MigrationUtil.isCurrentUserLinuxRootUser();

				if (isLinuxRoot) {
					List<String> sudoCommand = new ArrayList<>();
					sudoCommand.add("su");
					sudoCommand.add("postgres");
					sudoCommand.add("-m");
					sudoCommand.add("-c");

					StringJoiner stringJoiner = new StringJoiner(" ");
							
					stringJoiner.add("cd").add(MigrationUtil.encloseQuotes(scriptDir) + ";");
					
					commandList.forEach(val -> {
						if (Arrays.stream(valuesToEncode).anyMatch(val::contains)) {
                            if (val.equals("*.*") && !OSCheckUtil.isWindows()) {
								stringJoiner.add("\"" + val + "\"");
							} else {
                                stringJoiner.add(MigrationUtil.encloseQuotes(val));																				
                            }
						} else {
							stringJoiner.add(val);
						}
					});
					
					sudoCommand.add(stringJoiner.toString());
					return sudoCommand;
				}
			}

			return null;
		}
		
		/**
		 * Runs the command with the password in PGPASSWORD and fails if the exit code is non-zero
		 * or if errorFlag was set while ProcessExecutor.dump processed the output.
		 */
		protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException {
			Properties envProps = new Properties();
			envProps.setProperty("PGPASSWORD", password);
			
			// On Windows the client encoding is set to UTF-8, and unless the system property
			// ignore.chcp is true, chcp 65001 is tried first. If it succeeds, "chcp 65001 &" is
			// prepended so the code page switch happens in the same command line. Any failure
			// there, including the exit-value exception, is caught at the Throwable handler and
			// only logged.
			if(OSCheckUtil.isWindows()) {
				// set the client encoding to UTF-8
				envProps.setProperty("PGCLIENTENCODING", "utf-8");
				if (!Boolean.getBoolean("ignore.chcp")) {
					ProcessExecutor.Builder builder = new ProcessExecutor.Builder(Arrays.asList("chcp", "65001")).setEnvironmentProps(envProps)
							.setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER);
					if(OSCheckUtil.isWindows()) {
						builder = builder.writeToFile();
						try (ProcessExecutor processExecutor = builder.build();) {
							Process proc = processExecutor.execute();
							LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());

							if (proc.exitValue() != 0) {
								throw new MigrationFailureException("Script Execution Failed due to exit value");
							} else {
								LOGGER.log(Level.INFO, "CHCP command execution is successful with exit code :: {0}", proc.exitValue());
								commandList.add(0, "&");
								commandList.add(0, "65001");
								commandList.add(0, "chcp");
							}
						} catch (Throwable e) {
							LOGGER.log(Level.SEVERE, "Error while executing chcp command, Hence ignoring chcp command in command list", e);
						}
					}
				}				
			}
			
			// Execute the script to dump the data for the given object.

			AtomicBoolean errorFlag = new AtomicBoolean();

			// These substring lists and errorFlag are handed to ProcessExecutor.dump. A set flag
			// fails the step even when the process exits with 0.
			List<String> errMsg = new ArrayList<>();
			errMsg.add(" ignored.");
			errMsg.add("error:");
			errMsg.add("fatal:");

			List<String> ignoreMsg = new ArrayList<>();
			ignoreMsg.add("owner of extension");
			ignoreMsg.add("already exists");
			
			ProcessExecutor.Builder builder = new ProcessExecutor.Builder(commandList).setEnvironmentProps(envProps)
					.setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER);

			// Windows always uses writeToFile; other systems use it only when the caller asks, as
			// the piped DATA and role steps do.
			if (OSCheckUtil.isWindows()) {
				builder = builder.writeToFile();
			}

			try {
				if (writeToFile) {
					builder = builder.writeToFile();
				}
				try (ProcessExecutor processExecutor = builder.build();) {
					Process proc = processExecutor.execute();
					processExecutor.dump(errMsg, ignoreMsg, errorFlag);

					LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());

					if (proc.exitValue() != 0) {
						throw new MigrationFailureException("Script Execution Failed due to exit value");
					} else if (errorFlag.get()) {
						throw new MigrationFailureException("Script Execution Failed due to Error Messages while executing script");
					}
				}
			} catch (Throwable e) {
				throw new MigrationFailureException(e.getMessage(), e);
			}
		}
		
		/**
		 * Legacy overload: true maps to excluding pg_catalog, false to excluding no schemas.
		 */
		@Deprecated
		protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> tableList, List<String> tablesToExclude, boolean excludeCatalog, String database) throws Exception {
			migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, tableList, tablesToExclude, excludeCatalog ? Arrays.asList("pg_catalog") : Collections.emptyList(), database);
		}
		
		/**
		 * For PRE_DATA and POST_DATA this dumps to a file, rewrites the search path, applies the
		 * privilege chain, and then has psql run the file. For any other section it pipes pg_dump
		 * into psql in one process. A stale file is removed first, and the finally block removes
		 * it again, so no dump file is left behind even when a step throws.
		 */
		protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> tableList, List<String> tablesToExclude, List<String> excludeSchemaList, String database) throws Exception {
			Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
			if (dataFile.toFile().exists()) {
				DeleteUtil.delete(dataFile);
			}
			
			try {
				
				List<String> dumpCommand = getDumpCommand(migrationConfig.getBackupLocation() + File.separator + "pgsql_old", scriptDir, srcDbParams, tableList, tablesToExclude, section, excludeSchemaList, database);
				// Only pre-data and post-data restore from the file; DATA and ALL pass null, so
				// psql reads the pipe.
				List<String> restoreCommand = getRestoreCommand(migrationConfig.getDbHome().getAbsolutePath(), destDbParams, section == Section.PRE_DATA || section == Section.POST_DATA ? dataFile : null, database);
				
				String password = (String) destDbParams.get("superuser_pass");
				
				if (section == Section.PRE_DATA || section == Section.POST_DATA) {
					try {
						execute(dumpCommand, password, false);
					} catch (MigrationFailureException e) {
						throw new MigrationFailureException("Dumping failed for " + section, e);
					}
	
					String extensionSchema = destDbParams.getProperty("extension.schema", "public");
					handleSearchPath(dataFile, extensionSchema);
					
					// HandlePrivileges runs first, then the config's own handler, on the same
					// file. BiConsumer.andThen throws a NullPointerException if the config returns
					// no handler.
					BiConsumer<MigrationConfig, Path> handlePrivileges = new HandlePrivileges().andThen(migrationConfig.getPrivilegeHandler());
					handlePrivileges.accept(migrationConfig, dataFile);
					
					try {
						execute(restoreCommand, password, false);
					} catch (MigrationFailureException e) {
						throw new MigrationFailureException("Restoration failed for " + section, e);
					}
				} else {
					dumpCommand.add("|");
					dumpCommand.addAll(restoreCommand);
					
					try {
						execute(dumpCommand, password, true);
					} catch (MigrationFailureException e) {
						throw new MigrationFailureException("Migration failed for " + section, e);
					}
				}
			} finally {
				if(dataFile.toFile().exists()) {
					DeleteUtil.delete(dataFile);
				}
			}
		}
		
		/**
		 * Only the exact name "localhost" is resolved, typically to 127.0.0.1. Other names, IP
		 * addresses and null are returned unchanged. If the lookup fails, the error is logged and
		 * "localhost" itself is returned.
		 */
		protected String getHostAddress(String hostName) {
			if (hostName != null && hostName.equals("localhost")) {
				try {
					return InetAddress.getByName(hostName).getHostAddress();				
				} catch (UnknownHostException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			return hostName;
		}
		
		/**
		 * Hook called on the dump file before it is restored; it does nothing here, and
		 * PG14MigrationHandler overrides it.
		 */
		protected void handleSearchPath(Path dataFile, String extensionSchema) throws IOException {	
		}
	}
	
	/**
	 * Differs from the default flow in four ways. Pre-data always runs before any data. There is
	 * no Section.ALL pass. With no skip tables (null is accepted) it makes one DATA call for all
	 * tables without a separate sequence step, and otherwise it uses the 100-table batches
	 * followed by migrateSequences. Post-data and privileges always run last. The pg_catalog
	 * exclusion passed with DATA is not used by getDumpCommand, which applies -N only to pre-data
	 * and post-data.
	 */
	protected static class PG14MigrationHandler extends DefaultMigrationHandler {
		
		@Override
		public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
			dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

			List<String> skipTableList = MigrationStatus.getStatus().getSkipTables();

			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
			migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, Arrays.asList("pg_catalog"), null);

			if (skipTableList == null || skipTableList.isEmpty()) {
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data for all tables");
				migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, null, null, Arrays.asList("pg_catalog"), null);
			} else {
				List<String> tableList = MigrationStatus.getStatus().getTables();

				int totalBatch = (int) Math.ceil(tableList.size() / 100.0);
				int runningBatch = 1;
				List<String> tableListBatch = new ArrayList<String>(100);
				for (int i = 0; i < tableList.size(); i++) {
					String tableName = tableList.get(i);
					tableListBatch.add(tableName);
					if (tableListBatch.size() % 100 == 0 || i + 1 == tableList.size()) {
						migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);

						migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, null, Arrays.asList("pg_catalog"), null);
						tableListBatch.clear();
						runningBatch++;
					}
				}

				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating sequences");
				migrateSequences(migrationConfig, scriptDir, srcDbParams, destDbParams);
			}

			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
			migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, Arrays.asList("pg_catalog"), null);
			
			dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
			
			return true;
		}
		
		/**
		 * pg_dump writes an empty search_path at the top of the file; it is replaced with the
		 * extension schema, double-quoted. With extension.schema unset, the call becomes
		 * set_config('search_path', '"public"', false), so unqualified names resolve in that
		 * schema during restore.
		 */
		@Override
		protected void handleSearchPath(Path dataFile, String extensionSchema) throws IOException {
			String content = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
			
			content = content.replace("SELECT pg_catalog.set_config('search_path', '', false);", "SELECT pg_catalog.set_config('search_path', '\"" + extensionSchema + "\"', false);");
			
			Files.write(dataFile, content.getBytes(StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * First link of the privilege chain in migrateSection; it edits the dump file in place before
	 * psql runs it.
	 */
	public static class HandlePrivileges implements BiConsumer<MigrationConfig, Path> {
		
		@Override
		public void accept(MigrationConfig migrationConfig, Path file) {
			// Renames are applied only when crossing from below 15 to 15 or above. getOldVersion
			// must be non-null here, or this throws. The new functions have no exclusive argument,
			// so it is dropped: "pg_start_backup('x', true, false)" becomes
			// "pg_backup_start('x', true)" and "pg_stop_backup(false, true)" becomes
			// "pg_backup_stop(true)".
			if(migrationConfig.getNewVersion().getMajor() >= 15 && migrationConfig.getOldVersion().getMajor() < 15) {
		        try {
		        	// handles pg_start_backup -> pg_backup_start and pg_stop_backup -> pg_backup_stop conversion
					Pattern startBackupPattern = Pattern.compile("\\bpg_start_backup\\s*\\(([^,)]*(?:,[^,)]*)?)(?:,[^,)]*)?\\)"); 
					// Group 1 holds only the second argument. A one-argument call such as
					// pg_stop_backup(false) leaves the group unmatched, and Java substitutes
					// nothing for it, giving pg_backup_stop().
					Pattern stopBackupPattern = Pattern.compile("\\bpg_stop_backup\\s*\\([^,)]*(?:,\\s*([^,)]*))?\\)"); 
		        	
		            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		            
					LOGGER.log(Level.INFO, "Replacing backup functions");
					
		            content = startBackupPattern.matcher(content).replaceAll("pg_backup_start($1)");
		            
		            content = stopBackupPattern.matcher(content).replaceAll("pg_backup_stop($1)");
		            
		            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		        } 
		        catch(IOException e) {
		        	// The unchecked wrapper propagates out of migrateSection, whose finally block
		        	// still deletes the file.
		        	throw new RuntimeException("Error while updating PG Backup functions", e);
		        }
		    }
		}
	}

	// Convert table name having UPPER-CASE to \"<table_name>\" or \\\"<table_name>\\\" to process pg_dump gracefully
	private static String normalizeTableName(String tableName, Section section) {
		// The name is split at the first dot only, so "Sales.Order.Items" yields schema "Sales"
		// and table "Order.Items". For DATA on Linux, "Sales.orders" becomes \"Sales\".orders.
		int dot = tableName.indexOf('.');
		if (dot >= 0) {
			String schema = tableName.substring(0, dot);
			String table = tableName.substring(dot + 1);
			String quotedSchema = normalizeIdentifier(schema, section);
			String quotedTable = normalizeIdentifier(table, section);
			return quotedSchema + "." + quotedTable;
		}
		return normalizeIdentifier(tableName, section);
	}

	/**
	 * Names without capitals are returned unchanged. Otherwise the quoting follows the -T rules in
	 * getDumpCommand: escaped quotes on Windows or for DATA, plain quotes for other sections.
	 */
	private static String normalizeIdentifier(String identifier, Section section) {
		if (!hasUppercase(identifier)) {
			return identifier;
		}
		if (OSCheckUtil.isWindows()) {
			return "\\\"" + identifier + "\\\"";
		}
		return section == Section.DATA ? "\\\"" + identifier + "\\\"" : "\"" + identifier + "\"";
	}

	/**
	 * Character.isUpperCase also counts non-ASCII capitals, so this can match names that the [A-Z]
	 * pattern in getDumpCommand does not. An empty name returns false.
	 */
	private static boolean hasUppercase(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (Character.isUpperCase(name.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
