SELECT * FROM Calls
WHERE _id >= (SELECT _id FROM Calls ORDER BY _id LIMIT 1 OFFSET ?)
AND _id <= coalesce((SELECT _id FROM Calls ORDER BY _id LIMIT 1 OFFSET ?), (SELECT max(_id) FROM Calls))
ORDER BY _id
