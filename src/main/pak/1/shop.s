4欢迎光临！,800,false
G
