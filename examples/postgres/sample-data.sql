-- The application's data in the old server, run as the application user in its database.
-- The framework's own tables come first: TableDetails lists the application's tables, and
-- DBCredentialsAudit keeps the superuser's password (its row is added by the example), which
-- the migration reads to connect to the old and the new server.
CREATE TABLE TableDetails (TABLE_ID SERIAL PRIMARY KEY, TABLE_NAME VARCHAR(100) NOT NULL UNIQUE);
CREATE TABLE DBCredentialsAudit (USERNAME VARCHAR(100) PRIMARY KEY, PASSWORD VARCHAR(200), LAST_MODIFIED_TIME TIMESTAMP);

CREATE TABLE customers (id BIGSERIAL PRIMARY KEY, name TEXT NOT NULL, email CITEXT UNIQUE, signed_up DATE, active BOOLEAN DEFAULT true);
CREATE TABLE orders (id SERIAL PRIMARY KEY, customer_id BIGINT REFERENCES customers (id), amount NUMERIC(12, 2),
    placed_at TIMESTAMPTZ, details JSONB, tags TEXT[]);
CREATE INDEX orders_placed_at ON orders (placed_at);

CREATE SCHEMA sales;
CREATE TABLE sales."InvoiceLines" (line_id UUID PRIMARY KEY, order_ref INTEGER, quantity SMALLINT,
    unit_price DOUBLE PRECISION, note VARCHAR(200), attachment BYTEA);
CREATE TABLE sales.audit_log (id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, event TEXT, at TIMESTAMP DEFAULT now());
CREATE SEQUENCE sales.ticket_seq START 1000;
CREATE VIEW sales.big_orders AS SELECT id, amount FROM orders WHERE amount > 900;

INSERT INTO TableDetails (TABLE_NAME) VALUES ('customers'), ('orders'), ('InvoiceLines'), ('audit_log');
INSERT INTO customers (name, email, signed_up, active)
    SELECT 'Customer ' || n, 'Customer' || n || '@Example.com', DATE '2020-01-01' + n, n % 7 <> 0
    FROM generate_series(1, 200) AS n;
INSERT INTO orders (customer_id, amount, placed_at, details, tags)
    SELECT 1 + n % 200, round((n * 7.31)::numeric % 1000, 2), TIMESTAMPTZ '2024-03-01 10:00+00' + n * INTERVAL '1 hour',
        jsonb_build_object('items', n % 5 + 1, 'gift', n % 11 = 0), ARRAY['web', 'batch-' || n % 3]
    FROM generate_series(1, 1500) AS n;
INSERT INTO sales."InvoiceLines" (line_id, order_ref, quantity, unit_price, note, attachment)
    SELECT md5('line' || n)::uuid, n, n % 9 + 1, n / 3.0, 'Line ' || n, decode(md5('att' || n), 'hex')
    FROM generate_series(1, 600) AS n;
INSERT INTO sales.audit_log (event) SELECT 'event ' || n FROM generate_series(1, 300) AS n;
SELECT count(nextval('sales.ticket_seq')) FROM generate_series(1, 25);
GRANT USAGE ON SCHEMA sales TO report_reader;
GRANT SELECT ON sales."InvoiceLines", customers TO report_reader;
