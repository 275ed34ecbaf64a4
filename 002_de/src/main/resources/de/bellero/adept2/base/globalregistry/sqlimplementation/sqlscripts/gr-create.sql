-- Creates the tables of the SQL global registry (SqlGlobalRegistry) on an empty database.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).

-- The published services of each cluster (IDs from GR_ServiceID) with the publishing agent and
-- the time of publication (milliseconds).
CREATE TABLE GR_Services (
	ServiceID_ {type BIGINT} NOT NULL,
	ClusterName {type VARCHAR(254)} NOT NULL,
	ServiceType {type VARCHAR(254)} NOT NULL,
	ServiceName {type VARCHAR(254)},
	PublAgentID {type BIGINT},
	PublAgentName {type VARCHAR(255)},
	PublOrgPosID {type BIGINT},
	PublOrgPosName {type VARCHAR(255)},
	PublTime {type BIGINT},
	CONSTRAINT GR_Services_PK PRIMARY KEY (ServiceID_)
);

CREATE INDEX GR_Services_IX ON GR_Services (ClusterName, ServiceType, ServiceName);

-- The URIs of a service by position: of the publishing component, the local and the global URIs.
CREATE TABLE GR_PublishComp (
	ServiceID_ {type BIGINT} NOT NULL,
	Position {type INTEGER} NOT NULL,
	URI {type VARCHAR(1024)},
	CONSTRAINT GR_PublishComp_PK PRIMARY KEY (ServiceID_, Position),
	CONSTRAINT GR_PublishComp_FK FOREIGN KEY (ServiceID_) REFERENCES GR_Services (ServiceID_) ON DELETE CASCADE
);

CREATE TABLE GR_LocURIList (
	ServiceID_ {type BIGINT} NOT NULL,
	Position {type INTEGER} NOT NULL,
	URI {type VARCHAR(1024)},
	CONSTRAINT GR_LocURIList_PK PRIMARY KEY (ServiceID_, Position),
	CONSTRAINT GR_LocURIList_FK FOREIGN KEY (ServiceID_) REFERENCES GR_Services (ServiceID_) ON DELETE CASCADE
);

CREATE TABLE GR_GlobURIList (
	ServiceID_ {type BIGINT} NOT NULL,
	Position {type INTEGER} NOT NULL,
	URI {type VARCHAR(1024)},
	CONSTRAINT GR_GlobURIList_PK PRIMARY KEY (ServiceID_, Position),
	CONSTRAINT GR_GlobURIList_FK FOREIGN KEY (ServiceID_) REFERENCES GR_Services (ServiceID_) ON DELETE CASCADE
);

{createSeq "GR_ServiceID" start=1};
