// Stand-in for the app's backend, which can't be had here: only its log endpoint.
// POST /api/log stores the JSON body it receives, one file per upload, in the folder given, and
// answers 201; anything else answers 404.
// Usage: node stubs/log-backend.js PORT FOLDER   (listens on 127.0.0.1)
const http = require('http');
const fs = require('fs');
const path = require('path');

const [port, folder] = process.argv.slice(2);
fs.mkdirSync(folder, { recursive: true });
let uploads = 0;

http.createServer((req, res) => {
  if (req.method !== 'POST' || req.url !== '/api/log') {
    res.writeHead(404).end();
    return;
  }
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    const body = Buffer.concat(chunks).toString('utf8');
    try {
      JSON.parse(body);
    } catch (e) {
      res.writeHead(400).end();
      return;
    }
    uploads += 1;
    fs.writeFileSync(path.join(folder, `log-${Date.now()}-${uploads}.json`), body);
    res.writeHead(201, { 'Content-Type': 'application/json' }).end('{}');
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`log backend on 127.0.0.1:${port}, storing in ${folder}`));
