echo "counting $*"
echo "$*" | wc -w > out.txt
