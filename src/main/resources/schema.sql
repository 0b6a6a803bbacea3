-- Target tables of the three extract programs, for the example schema ums_extract.
CREATE SCHEMA IF NOT EXISTS ums_extract;

CREATE TABLE IF NOT EXISTS ums_extract.user_activity (
	cust_id varchar(64),
	cust_name varchar(256),
	username varchar(256),
	start_ts timestamp,
	end_ts timestamp,
	time_epoch int,
	next_epoch int,
	session_id varchar(256),
	action_type varchar(256),
	report_type varchar(1024),
	created_date date
);

CREATE TABLE IF NOT EXISTS ums_extract.bundle (
	sysid varchar(256),
	obs_ts timestamp,
	log_type varchar(256),
	parse_status varchar(256),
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
	node varchar(256),
	last_run date
);

CREATE TABLE IF NOT EXISTS ums_extract.unsupported_logs_post (
	sysid varchar(256),
	obs_ts timestamp,
	log_type varchar(256),
	parse_status varchar(256),
	notes varchar(1024),
	bundle_id varchar(256),
	bundle_name varchar(1024),
	parse_ts timestamp,
	last_run date
);
