-- The car states and event types the code names (loaded after schema.sql).
-- A path row's state is the first car_state (by id, from 1) whose mask and rid match its state bits and rid
-- (rid: >0 drive, 0 stop, -1 timeout, -2 undefined; 99 any); its colour is map.svg's Path<id>.
INSERT INTO car_state (id, name, mask, mask_value, rid) VALUES
	(1, 'Paanika', 8, 8, 99),
	(2, 'Sõit', 0, 0, 1),
	(3, 'Peatus', 0, 0, 0),
	(4, 'Side katkes', 0, 0, -1),
	(5, 'Määramata', 0, 0, -2);
-- Car.firstPathEvent, PacketToPath and ctrlFormXML; status marks the events of the M-reports.
INSERT INTO car_event_type (id, name, status) VALUES
	(1, 'Sõidu algus', false),
	(2, 'Peatus', false),
	(3, 'Side katkes', false),
	(4, 'Side taastus', false),
	(5, 'Määramata olek', false),
	(6, 'Olek taastus', false),
	(11, 'Paanika algus', true),
	(12, 'Paanika', true),
	(13, 'Paanika lõpp', true);
