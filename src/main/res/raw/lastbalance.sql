SELECT newValue, oldValue FROM Calls ORDER BY _id DESC LIMIT 1
