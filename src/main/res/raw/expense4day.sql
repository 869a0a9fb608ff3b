SELECT total(newValue - oldValue) FROM Calls
WHERE newValue <> -9999 AND oldValue <> -9999 AND Date >= datetime('now', 'localtime', '-4 days')
