#!/bin/sh
# Sets WL_HOME for the sample WebLogic home (the folder above server/).
WL_HOME="$(cd "$(dirname "$0")/../.." && pwd)"; export WL_HOME
