# Stand-in for roothas.pl of the sample home (run through the home's perl/bin/perl, itself a
# stand-in): "-prepatch" stops and "-postpatch" starts the high-availability stack of a Restart
# home. Every call is appended to the home's roothas_calls.log.
home="$(cd "$(dirname "$0")/../.." && pwd)"
echo "roothas.pl $*" >> "$home/roothas_calls.log"
case " $* " in
  *" -prepatch "*)  echo "Oracle Clusterware stand-in: the stack is stopped for patching" ;;
  *" -postpatch "*) echo "Oracle Clusterware stand-in: the stack is started after patching" ;;
  *) echo "Usage: roothas.pl -prepatch | -postpatch [-norestart]"; exit 1 ;;
esac
