#!/usr/bin/env python3
"""Stand-in for the API server, for tries and the host example: keeps devices, user ids,
properties and events in memory, answers the API of the library from them and prints each
request and its answer. Usage: python3 stubs/api_server.py PORT"""
import json, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices, user_ids, properties, events = {}, {}, {}, []


def answer(path, body):
    if path == '/devices':
        for device in body['devices']:
            devices[device['id']] = device
        return 200, {'devices': [devices[d['id']] for d in body['devices']]}
    if path == '/events':
        new = [{'userId': user_ids.get(e['deviceId'], ''), 'deviceId': e['deviceId'],
                'name': e['name'], 'properties': e['properties']} for e in body['events']]
        events.extend(new)
        return 200, {'events': new}
    match = re.fullmatch(r'/devices/([^/]+)/user/(project-user-id|properties)', path)
    if not match or match[1] not in devices:
        return 404, {'error': 'not found'}
    if match[2] == 'project-user-id':
        user_ids[match[1]] = body['projectUserId']
        return 200, {'deviceId': match[1], 'projectUserId': body['projectUserId']}
    kept = properties.setdefault(match[1], {})
    kept.update((p['name'], p['value']) for p in body['properties'])
    return 200, {'properties': [{'name': n, 'value': v} for n, v in kept.items()]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        text = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        if not (self.headers['X-Clix-Project-ID'] and self.headers['X-Clix-API-Key']):
            status, reply = 401, {'error': 'X-Clix-Project-ID and X-Clix-API-Key are required'}
        else:
            try:
                status, reply = answer(self.path, json.loads(text))
            except (ValueError, KeyError, TypeError) as e:
                status, reply = 400, {'error': f'bad request: {e!r}'}
        data = json.dumps(reply).encode()
        print(f'{self.command} {self.path} {text} -> {status} {data.decode()}', flush=True)
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
