-- Source store of the stand-in info server (stubs/InfoServer.java): the example rows that the
-- three extract programs fetch. Load it with psql; it can be loaded again and then starts afresh.

-- The analytics engine casts a timestamp to int as its epoch seconds; PostgreSQL gets the same cast.
CREATE OR REPLACE FUNCTION public.timestamp_epoch(timestamp) RETURNS int
	AS 'select extract(epoch from $1)::int' LANGUAGE sql IMMUTABLE;
DROP CAST IF EXISTS (timestamp AS int);
CREATE CAST (timestamp AS int) WITH FUNCTION public.timestamp_epoch(timestamp);

DROP SCHEMA IF EXISTS ums CASCADE;
CREATE SCHEMA ums;
CREATE TABLE ums.user_activity (
	mfr varchar(64),
	ec varchar(256),
	email varchar(256),
	sess_id varchar(256),
	app varchar(256),
	start_ts timestamp,
	end_ts timestamp,
	details text[]
);
INSERT INTO ums.user_activity VALUES
	('ibm', 'Acme', 'ann@acme.example', 's1', 'Login', '2026-01-01 09:15:00', '2026-01-01 09:20:00', NULL),
	('ibm', 'Acme', 'ann@acme.example', 's1', 'Dashboards', '2026-01-01 09:20:00', '2026-01-01 09:45:00', ARRAY['{"name":"Sales"}']),
	('ibm', 'Globex', 'bob@globex.example', 's2', 'Dashboards', '2026-01-01 15:30:00', '2026-01-01 15:50:00', ARRAY['{"name":"Capacity"}']),
	('hp', 'Initech', 'carl@initech.example', 's3', 'Login', '2026-01-01 10:00:00', '2026-01-01 10:05:00', NULL);

DROP SCHEMA IF EXISTS ibm_ds8k_pod1 CASCADE;
CREATE SCHEMA ibm_ds8k_pod1;
CREATE TABLE ibm_ds8k_pod1.bundle (
	mfr varchar(64),
	prod varchar(64),
	sch varchar(64),
	sysid varchar(256),
	obs_ts timestamp,
	log_type varchar(256),
	parse_status varchar(256),
	notes varchar(1024),
	bundle_id varchar(256),
	bundle_name varchar(1024),
	rx_date timestamp,
	rx_source varchar(256),
	parse_finish timestamp,
	parse_start timestamp,
	skip_size bigint,
	rx_size bigint,
	px_size bigint,
	uncompression_start timestamp,
	uncompression_end timestamp,
	px_filecount int,
	rx_filecount int,
	load_id varchar(256),
	node varchar(256)
);
INSERT INTO ibm_ds8k_pod1.bundle VALUES
	('ibm', 'ds8k', 'pod1', 'SYS-100', '2026-01-01 07:55:00', 'heartb', 'Success', NULL, 'B-1', 'hb-0800.tgz', '2026-01-01 08:00:00', 'callhome',
		'2026-01-01 08:02:00', '2026-01-01 08:01:00', 0, 2048, 8192, '2026-01-01 08:00:10', '2026-01-01 08:00:50', 3, 1, 'L-1', 'node1'),
	('ibm', 'ds8k', 'pod1', 'SYS-100', '2026-01-01 14:05:00', 'syslog', 'Failed', 'unknown log format', 'B-2', 'sys-1410.tgz', '2026-01-01 14:10:00', 'upload',
		'2026-01-01 14:12:00', '2026-01-01 14:11:00', 512, 4096, 0, '2026-01-01 14:10:10', '2026-01-01 14:10:40', 0, 1, 'L-2', 'node2'),
	('ibm', 'ds8k', 'pod1', 'SYS-200', '2026-01-01 16:40:00', 'trace', 'Success', NULL, 'B-3', 'trace-1645.tgz', '2026-01-01 16:45:00', 'upload',
		'2026-01-01 16:49:00', '2026-01-01 16:46:00', 0, 10240, 40960, '2026-01-01 16:45:05', '2026-01-01 16:45:55', 12, 1, 'L-3', 'node1');
