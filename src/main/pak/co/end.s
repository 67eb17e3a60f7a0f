4你倒下了……,2000,true
V
M/1.pak
6/1.s
