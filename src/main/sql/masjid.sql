-- The app's local database (assets/databases/masjid.db, made from this file at build time):
-- the countries of AddActivity's spinner.
CREATE TABLE country (id_country INTEGER PRIMARY KEY, country_name TEXT NOT NULL);
INSERT INTO country VALUES (1, 'Indonesia');
INSERT INTO country VALUES (2, 'Malaysia');
