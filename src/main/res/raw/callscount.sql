SELECT count(*) FROM Calls
