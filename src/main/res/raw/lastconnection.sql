SELECT (SELECT count(*) FROM Calls p WHERE p._id < c._id) AS Id FROM Calls c
WHERE Type IN (0, 1, 2, 3, 8)
ORDER BY _id DESC LIMIT 1
