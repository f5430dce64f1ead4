-- Tables the HA and DR code (com.zoho.mickey.ha) reads and writes, for PostgreSQL. Names are
-- unquoted, as the persistence layer uses them. Column order matters for HADRNodeDetails: its
-- STATUS is written by position (3).

-- One row per node of the serving data center's HA pair.
CREATE TABLE IF NOT EXISTS FOSNodeDetails (
    IP                VARCHAR(100) NOT NULL PRIMARY KEY,
    UNIQUE_ID         VARCHAR(255),
    STATUS            VARCHAR(50),
    COUNTER           BIGINT NOT NULL DEFAULT 0,
    REPLICATION_STATE VARCHAR(50),
    BUILD_NUMBER      BIGINT,
    LASTSERVINGTIME   BIGINT
);

-- Every node of both data centers (DC1, DC2) and their virtual IPs (DC1_VIRTUAL, DC2_VIRTUAL).
CREATE TABLE IF NOT EXISTS HADRNodes (
    NODE_ID BIGSERIAL PRIMARY KEY,
    IP      VARCHAR(100) UNIQUE,
    DC      VARCHAR(20) NOT NULL
);

-- One row per node of the standby (DR) data center.
CREATE TABLE IF NOT EXISTS HADRNodeDetails (
    NODE_ID           BIGINT NOT NULL PRIMARY KEY REFERENCES HADRNodes (NODE_ID),
    COUNTER           BIGINT NOT NULL DEFAULT 0,
    STATUS            VARCHAR(50),
    REPLICATION_STATE VARCHAR(50),
    BUILD_NUMBER      BIGINT
);

-- Per-node settings: replication credentials and directory, HTTP port and protocol, migration
-- flags and properties.
CREATE TABLE IF NOT EXISTS HADRNodeProperties (
    NODE_ID BIGINT NOT NULL REFERENCES HADRNodes (NODE_ID),
    KEY     VARCHAR(100) NOT NULL,
    VALUE   TEXT,
    PRIMARY KEY (NODE_ID, KEY)
);

-- Settings shared by the DR nodes, such as the DR_TAKEOVER claim.
CREATE TABLE IF NOT EXISTS HADRProperties (
    KEY   VARCHAR(100) NOT NULL PRIMARY KEY,
    VALUE TEXT
);

-- Commands and settings addressed to one HA node (IP): HA_ACTION, hot-swap handshakes, conf
-- changes.
CREATE TABLE IF NOT EXISTS HAProperties (
    IP    VARCHAR(100) NOT NULL,
    KEY   VARCHAR(255) NOT NULL,
    VALUE TEXT,
    PRIMARY KEY (IP, KEY)
);

-- Database HA state of a node, such as "reClone" once its replication slot was dropped.
CREATE TABLE IF NOT EXISTS DBStatus (
    IP     VARCHAR(100) NOT NULL PRIMARY KEY,
    STATUS VARCHAR(50)
);
