-- Object store of the delivery server (MySQL / MariaDB).
-- Every logical database (master, user, projects, archives) is a partition keyed by db_alias.
-- Applied at start by DatabaseFactoryUtils.ensureSchema() (called from DatabaseServiceImpl.startup()).

CREATE TABLE IF NOT EXISTS ds_object (
  db_alias VARCHAR(190) NOT NULL,
  oid BIGINT NOT NULL,
  class_id INT NOT NULL,
  class_name VARCHAR(255) NOT NULL,
  data LONGBLOB NOT NULL,
  PRIMARY KEY (db_alias, oid),
  KEY ix_ds_object_class (db_alias, class_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ds_sequence (
  name VARCHAR(190) NOT NULL,
  next_oid BIGINT NOT NULL,
  PRIMARY KEY (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ds_database (
  db_alias VARCHAR(190) NOT NULL,
  created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (db_alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ds_blob (
  db_alias VARCHAR(190) NOT NULL,
  blob_id VARCHAR(190) NOT NULL,
  data LONGBLOB,
  PRIMARY KEY (db_alias, blob_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
