INSERT INTO Calls (Type, Date, Duration, Roam, Phone, Name, oldValue, newValue, Network, Quantity, Extra1, Extra2, Extra3) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
