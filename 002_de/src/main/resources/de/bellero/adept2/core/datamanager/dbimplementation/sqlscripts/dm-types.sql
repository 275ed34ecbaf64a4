-- Registers the basic data types of the data manager (the names DbDataAccess.getTypeRepresentation
-- gives them); user defined types are added with isUserDefined = 1.
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Boolean', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Float', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Integer', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('String', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Date', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('URI', 0);
