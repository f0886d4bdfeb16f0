tr a-z A-Z < in.txt > out.txt
cat greeting.txt
echo "$WHO"
