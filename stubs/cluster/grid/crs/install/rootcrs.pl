# Stand-in for rootcrs.pl of the sample grid home (run through the home's perl/bin/perl, itself a
# stand-in): "-prepatch" stops and "-postpatch" starts the clusterware stack of this node around
# patching (with "-nonrolling" for all nodes at once). Every call is appended to the home's
# rootcrs_calls.log.
home="$(cd "$(dirname "$0")/../.." && pwd)"
echo "rootcrs.pl $*" >> "$home/rootcrs_calls.log"
case " $* " in
  *" -prepatch "*)  echo "Oracle Clusterware stand-in: the stack of this node is stopped for patching" ;;
  *" -postpatch "*) echo "Oracle Clusterware stand-in: the stack of this node is started after patching" ;;
  *) echo "Usage: rootcrs.pl -prepatch | -postpatch [-nonrolling] [-rollback]"; exit 1 ;;
esac
