-- Creates the table of the cluster service (ClusterDbService) on an empty database.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X (see SQLTools).

-- The nodes of each cluster with their status (code of model.cluster.Status), the times of the
-- last update by the node itself and by another node, the start time and their URIs (the URIs of
-- the global registry of a server, the URIs for the communication between the nodes).
CREATE TABLE CS_Nodes (
	ClusterName {type VARCHAR(254)} NOT NULL,
	NodeName {type VARCHAR(254)} NOT NULL,
	NodeAddress {type VARCHAR(254)},
	Status {type INTEGER},
	LastOwnUpdate {type TIMESTAMP},
	LastForeignUpdate {type TIMESTAMP},
	RunningSince {type TIMESTAMP},
	GlobRegUris {type VARCHAR(4000)},
	InterNodeCommUris {type VARCHAR(4000)},
	ServerLostCommCount {type INTEGER} DEFAULT 0 NOT NULL,
	CONSTRAINT CS_Nodes_PK PRIMARY KEY (ClusterName, NodeName)
);
