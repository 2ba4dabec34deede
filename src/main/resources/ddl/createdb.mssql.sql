CREATE SCHEMA ${schemaname};
CREATE TABLE ObjectChange (changeId INT IDENTITY(1,1) PRIMARY KEY, objectId NVARCHAR(255), objectId2 NVARCHAR(255), objectType NVARCHAR(255), changeType NVARCHAR(50), property NVARCHAR(255), changeUserId NVARCHAR(255), recordTimestamp DATETIME2);
