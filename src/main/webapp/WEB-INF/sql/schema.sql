-- Tables and columns the application reads and writes (PostgreSQL 15 + PostGIS 3).
-- Load after: CREATE EXTENSION postgis; and PostGIS's legacy.sql (astext, setsrid, transform, ...).
-- Meant for an empty database.

-- Custom SRIDs of the code.
-- 42424: Projection.CS_M, "Mercator" (metres); plain Mercator on WGS84 with default parameters.
-- 92393: used by PacketRoverV8 in place of Projection.CS_FIN = 2393 (Finnish KKJ); same definition as 2393.
INSERT INTO spatial_ref_sys (srid, auth_name, auth_srid, proj4text)
	VALUES (42424, 'custom', 42424, '+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs');
INSERT INTO spatial_ref_sys (srid, auth_name, auth_srid, proj4text)
	SELECT 92393, 'custom', 92393, proj4text FROM spatial_ref_sys WHERE srid = 2393;

-- Cars (Car, CarsStore). No column "name": the event queries join car unqualified.
CREATE TABLE car (
	id serial PRIMARY KEY,
	imei bigint,
	uid integer,
	reg_nr varchar(20),
	user_group_id integer,
	description varchar,		-- read by Car.load
	tehnilisedandmed varchar,	-- written by Car.save
	driver_name varchar
);

-- Drive (rid>0), stop (0) and error (<0) segments of a car (Car, CarsStore, CarDrive*).
CREATE TABLE car_path (
	id serial PRIMARY KEY,
	car_id integer,
	rid integer,
	stime timestamp,
	ltime integer,			-- seconds
	length integer,
	state integer,
	distance integer,
	gpath geometry(LineString, 3301),
	path geometry,
	address varchar,
	car_state_id integer
);

CREATE TABLE car_event_type (
	id serial PRIMARY KEY,
	name varchar,
	status boolean
);

CREATE TABLE car_event (
	id serial PRIMARY KEY,
	car_id integer,
	car_path_id integer,
	car_event_type_id integer,
	stime timestamp,
	par varchar,
	object_id integer		-- selected by Car.getEventQuery
);

CREATE TABLE car_event_user (
	car_event_type_id integer,
	email varchar
);

CREATE TABLE car_state (
	id serial PRIMARY KEY,
	name varchar,
	mask integer,
	mask_value integer,
	rid integer
);

CREATE TABLE user_role (
	id serial PRIMARY KEY,
	name varchar,
	rights integer
);

CREATE TABLE car_drive (
	id serial PRIMARY KEY,
	car_id integer,
	stime timestamp,
	drive integer,
	length integer
);

-- GPS fixes (Packet, PacketMKA, GPSData, CarsSight.getGPSQuery).
CREATE TABLE gps_data (
	id serial PRIMARY KEY,
	car_id integer,
	uid integer,
	imei bigint,
	rtime timestamp,
	get_time timestamp,
	qual char(1),
	x double precision,
	y double precision,
	xy geometry(Point, 3301),
	ll geometry(Point, 4326),
	gps_geom geometry(Point, 4326),
	sr double precision,
	sf double precision,
	di integer,
	state integer,
	distance integer,
	ai0 integer,
	ai1 integer,
	ai2 integer,
	ai3 integer,
	ai4 integer
);

-- Per car and day totals (QService view of CarsStore.PPathFormXML, as CarsStore.sQueryPPath).
CREATE VIEW q_cars_ppath AS
	SELECT car_path.car_id, reg_nr, date_trunc('day', stime) AS stime,
		sum(CASE WHEN rid > 0 THEN ltime ELSE 0 END) AS sum_dt,
		sum(CASE WHEN rid > 0 THEN length ELSE 0 END) AS sum_dl,
		sum(CASE WHEN rid = 0 THEN ltime ELSE 0 END) AS sum_st,
		sum(CASE WHEN rid < 0 THEN ltime ELSE 0 END) AS sum_et
	FROM car_path LEFT JOIN car ON car.id = car_path.car_id
	GROUP BY car_path.car_id, reg_nr, date_trunc('day', stime);

-- Persons (ee.or.is.Person) and users (ee.or.is.User, CarUser).
CREATE TABLE isik (
	id serial PRIMARY KEY,
	name varchar
);

CREATE TABLE kasutaja (
	id serial PRIMARY KEY,
	tunnus varchar,
	parool varchar,
	roll varchar,
	user_group_id integer,
	isik_id integer
);

CREATE TABLE eltel_user (
	person_id integer
);

-- Saved map views (WMSViews, WMSView).
CREATE TABLE map_view (
	id serial PRIMARY KEY,
	name varchar,
	min_x integer,
	min_y integer,
	max_x integer,
	max_y integer,
	lx integer,
	ly integer
);

-- Administrative units (EHAK codes, set by the application) and streets (quavato).
CREATE TABLE admin (
	id integer PRIMARY KEY,
	name varchar,
	name_long varchar,
	type integer,
	p_id integer,
	p2_id integer
);

CREATE TABLE street (
	tan_id serial PRIMARY KEY,
	tan_nimi varchar,
	evhk_id integer,
	algus integer,
	lopp integer,
	tunnus integer,
	markus varchar
);

CREATE TABLE admin_str (
	tan_id integer,
	p_id integer
);

-- Road edits and turn restrictions (dorlaria.osm).
CREATE TABLE teed2 (
	obj_id serial PRIMARY KEY,
	kiirus integer,
	oneway varchar
);

CREATE TABLE eesti2017_keelud (
	from_edge_id integer,
	to_edge_id integer,
	osm_relation_id bigint,
	osm_restriction varchar
);

-- OSM road graph in the osm2po layout (OsmRoadGraph.setTableName) and its turn restrictions
-- (setRtrTableName). reverse_cost > 1000: one-way from source to target. flags: 1 car, 2 bike, 4 foot.
CREATE TABLE osm_2po_4pgr (
	id integer PRIMARY KEY,
	osm_id bigint,
	osm_source_id bigint,
	osm_target_id bigint,
	clazz integer,
	flags integer,
	source integer,
	target integer,
	km double precision,
	kmh integer,
	reverse_cost double precision,
	geom_way geometry(LineString, 4326)
);

CREATE TABLE osm_2po_restrictions (
	id serial PRIMARY KEY,
	osm_relation_id bigint,
	osm_restriction varchar,		-- no_*, only_*
	osm_way_from_id bigint,
	osm_way_to_id bigint,
	osm_node_via_id bigint,		-- a way's osm_id when osm_via_type is not 0
	osm_via_type integer
);

-- A road edit (OsmRoad.save updates teed2, one row per road, obj_id = road id) goes into the graph table.
CREATE FUNCTION teed2_to_graph() RETURNS trigger AS $$ BEGIN
	UPDATE osm_2po_4pgr SET kmh = coalesce(NEW.kiirus, kmh), reverse_cost = CASE WHEN NEW.oneway IS NULL
		THEN reverse_cost WHEN NEW.oneway = 'FT' THEN 1000000 ELSE km END WHERE id = NEW.obj_id;
	RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER teed2_to_graph AFTER INSERT OR UPDATE ON teed2 FOR EACH ROW EXECUTE FUNCTION teed2_to_graph();
-- Each road loaded into the graph table gets its teed2 row, the one OsmRoad.save edits.
CREATE FUNCTION graph_to_teed2() RETURNS trigger AS $$ BEGIN
	INSERT INTO teed2 (obj_id) VALUES (NEW.id) ON CONFLICT (obj_id) DO NOTHING;
	RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER graph_to_teed2 AFTER INSERT ON osm_2po_4pgr FOR EACH ROW EXECUTE FUNCTION graph_to_teed2();

-- WFS layer "CarPath" (telrodex.WFSServlet/WFSServlet110, config-wfs.xml): the car paths with the geometry under
-- the name the WFS BBOX parameter reads (koord, SRID 3301).
CREATE VIEW wfs_car_path AS
	SELECT id, car_id, rid, stime, ltime, length, state, distance, address, gpath AS koord FROM car_path;
