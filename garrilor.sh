#!/usr/bin/env bash
# Starts garrilor (after the build) with the shipped data file and a new work directory under the
# temp directory; the arguments are passed on, so -inputfile and -workdirectory replace these.
here="$(cd "$(dirname "$0")" && pwd)"
if [ -z "${MQ_INSTALLATION_NAME:-}" ] && command -v crtmqenv >/dev/null 2>&1; then
  while IFS= read -r line; do
    [ -n "$line" ] && export "$line"
  done < <(crtmqenv -s)
fi
exec java -DdefaultRasInput="$here/garrilor.xml" \
  -DdefaultRasWork="$(mktemp -u -d "${TMPDIR:-/tmp}/garrilor.XXXXXX")" \
  -jar "$here/target/garrilor.jar" "$@"
