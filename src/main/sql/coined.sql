-- Creates the database of the COINED server, its user and its tables.
-- Load it as the database's administrator: mariadb < src/main/sql/coined.sql
-- User and password must match database.username and database.password in WEB-INF/coidConfig.xml.

CREATE DATABASE IF NOT EXISTS coined;
CREATE USER IF NOT EXISTS 'coined'@'localhost' IDENTIFIED BY 'coined';
GRANT ALL PRIVILEGES ON coined.* TO 'coined'@'localhost';

USE coined;

CREATE TABLE IF NOT EXISTS c_user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  nickname VARCHAR(255),
  firstname VARCHAR(255),
  lastname VARCHAR(255),
  comment TEXT,
  image BLOB,
  email VARCHAR(255),
  creation_time BIGINT,
  last_modified BIGINT,
  last_logon BIGINT,
  password VARBINARY(255)
);

CREATE TABLE IF NOT EXISTS c_project (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  comment TEXT,
  image BLOB,
  creation_time BIGINT,
  last_modified BIGINT,
  active_obj BIGINT
);

CREATE TABLE IF NOT EXISTS c_user_project (
  id_user BIGINT NOT NULL,
  id_project BIGINT NOT NULL,
  PRIMARY KEY (id_user, id_project)
);

CREATE TABLE IF NOT EXISTS c_class (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  description TEXT,
  id_project BIGINT,
  id_user BIGINT NULL
);

CREATE TABLE IF NOT EXISTS c_object (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  description TEXT,
  id_class BIGINT
);

CREATE TABLE IF NOT EXISTS c_position (
  id_object BIGINT NOT NULL PRIMARY KEY,
  loc_x INT,
  loc_y INT
);

CREATE TABLE IF NOT EXISTS c_field (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  type BIGINT,
  description TEXT,
  id_class BIGINT,
  cardinality INT
);

CREATE TABLE IF NOT EXISTS c_fieldvalue (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  value TEXT,
  id_object BIGINT,
  id_field BIGINT,
  map_key VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS c_method (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  return_type BIGINT,
  description TEXT,
  id_class BIGINT
);

CREATE TABLE IF NOT EXISTS c_method_param (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  id_method BIGINT,
  type BIGINT,
  description TEXT
);

CREATE TABLE IF NOT EXISTS c_message (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_src BIGINT,
  id_dest BIGINT,
  id_method BIGINT,
  creation_time BIGINT,
  response_to BIGINT,
  count BIGINT,
  id_parent BIGINT,
  id_dest_src BIGINT,
  dest_src_kind INT
);

CREATE TABLE IF NOT EXISTS c_msg_param (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  value TEXT,
  id_msg BIGINT,
  id_method_param BIGINT,
  type BIGINT,
  is_local TINYINT
);

CREATE TABLE IF NOT EXISTS c_chatmsg (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  text TEXT,
  id_user BIGINT,
  id_object BIGINT,
  creation_time BIGINT,
  id_project BIGINT
);

CREATE TABLE IF NOT EXISTS c_assignment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  timestamp BIGINT,
  id_dest BIGINT,
  dest_kind INT,
  id_src BIGINT,
  src_kind INT,
  new_value TEXT,
  id_project BIGINT
);
