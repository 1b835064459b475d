CREATE TABLE UploadLogTable (
	Log_id NUMBER PRIMARY KEY,
	Job_id NUMBER,
	Action_Code VARCHAR2(50),
	Action_Description VARCHAR2(2000),
	Action_DateTime DATE,
	Input_Type VARCHAR2(50)
);
CREATE SEQUENCE UploadLogTableSeq;
