#!/usr/bin/env python3
"""Stand-in for the tracking server, which can't be had here. Serves the app's three calls on
127.0.0.1 from a data file of tracker reports that the person running it writes, one per line:
    key,time,lat,lng,speed,bearing,battery,satellites      (time as "yyyy-MM-dd HH:mm:ss")
The file is read afresh on each request, so appended lines show as movement.
    GET  /live/<key>              that key's newest report
    GET  /history/<key>?date=D    that key's reports on date D (yyyy-MM-dd)
    POST /wake/<key>              prints the wake command for that key's tracker
An unknown key gets 404.
usage: python3 stubs/tracking_server.py stubs/reports.csv [port]   (port 8080 by default)"""
import csv, json, sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8080


def reports(key):
    with open(DATA, newline='') as f:
        rows = [r for r in csv.reader(f) if r and not r[0].startswith('#') and r[0].strip() == key]
    return sorted((dict(time=r[1].strip(), lat=float(r[2]), lng=float(r[3]), speed=float(r[4]),
                        bearing=float(r[5]), battery=int(r[6]), satellites=int(r[7])) for r in rows),
                  key=lambda r: r['time'])


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b''
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlparse(self.path)
        parts = url.path.strip('/').split('/')
        found = reports(parts[1]) if len(parts) == 2 else []
        call = (method, parts[0])
        if not found or call not in (('GET', 'live'), ('GET', 'history'), ('POST', 'wake')):
            self.answer(404)
        elif call[1] == 'live':
            newest = dict(found[-1])
            newest['createdAt'] = newest.pop('time')
            self.answer(200, newest)
        elif call[1] == 'history':
            date = parse_qs(url.query).get('date', [''])[0]
            self.answer(200, [r for r in found if r['time'].startswith(date + ' ')])
        else:
            print(f'{datetime.now():%Y-%m-%d %H:%M:%S} wake command sent to tracker {parts[1]}', flush=True)
            self.answer(200, {})

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
