/*
 * Lombok builder value for one setting change, renamed or dropped via oldKey, or added when oldKey
 * is null.
 */
package com.zoho.postgres.migrate;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
@EqualsAndHashCode
public class Configuration {
    private String oldKey;
    private String oldValue;
    private String newKey;
    private String newValue;
}
