CREATE DATABASE IF NOT EXISTS ${schemaname};
CREATE TABLE ${schemaname}.ObjectChange (changeId INT AUTO_INCREMENT PRIMARY KEY, objectId VARCHAR(255), objectId2 VARCHAR(255), objectType VARCHAR(255), changeType VARCHAR(50), property VARCHAR(255), changeUserId VARCHAR(255), recordTimestamp TIMESTAMP(3) NULL);
