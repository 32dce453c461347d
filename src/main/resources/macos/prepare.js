// Plan B VPN: the server addresses of an Xray config, one a line. The agent runs it as
// `osascript -l JavaScript prepare.js "<config text>"`, since macOS has no JSON tool in its shell.
function run(argv) {
  var config = JSON.parse(argv[0]);
  var seen = [];
  (config.outbounds || []).forEach(function (o) {
    ((o.settings && o.settings.vnext) || []).forEach(function (v) {
      if (v.address && seen.indexOf(v.address) < 0) seen.push(v.address);
    });
  });
  return seen.join("\n");
}
