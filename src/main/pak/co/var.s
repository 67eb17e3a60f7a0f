7q,0
7talk,0
