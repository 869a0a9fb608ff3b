SELECT newValue, oldValue, (SELECT count(*) FROM Calls p WHERE p._id < c._id) FROM Calls c
WHERE newValue <> -9999 AND oldValue <> -9999 AND newValue <> oldValue
ORDER BY _id DESC LIMIT 1
