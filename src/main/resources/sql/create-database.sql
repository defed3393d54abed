-- Creates the program's database on MariaDB/MySQL; the tables are created by the program's start.
CREATE DATABASE IF NOT EXISTS deliveryserver CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
