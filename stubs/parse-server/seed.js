// Loads seed.json into the local backend through the REST API with the master key, once: when
// class Country already has rows it does nothing. In the data, "@ref" is a pointer to the object
// with that ref and "file:path" an uploaded file.
const fs = require('fs');
const path = require('path');

const SERVER_URL = 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'YOUR_PARSE_APPLICATION_ID',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY,
};

async function request(method, route, body, contentType = 'application/json') {
  const response = await fetch(SERVER_URL + route, {
    method,
    headers: { ...HEADERS, 'Content-Type': contentType },
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const answer = await response.json();
  if (!response.ok) {
    throw new Error(`${method} ${route}: ${JSON.stringify(answer)}`);
  }
  return answer;
}

async function resolve(value, saved) {
  if (typeof value !== 'string') {
    return value;
  }
  if (value.startsWith('@')) {
    const target = saved[value.slice(1)];
    return { __type: 'Pointer', className: target.className, objectId: target.objectId };
  }
  if (value.startsWith('file:')) {
    const file = value.slice('file:'.length);
    const uploaded = await request('POST', `/files/${path.basename(file)}`,
      fs.readFileSync(path.join(__dirname, file)), 'image/png');
    return { __type: 'File', name: uploaded.name, url: uploaded.url };
  }
  return value;
}

async function save({ className, data }, saved) {
  const fields = {};
  for (const [key, value] of Object.entries(data)) {
    fields[key] = await resolve(value, saved);
  }
  if (className !== '_User') {
    return (await request('POST', `/classes/${className}`, fields)).objectId;
  }
  const { emailVerified, ...signUp } = fields;
  const { objectId } = await request('POST', '/users', signUp);
  await request('PUT', `/users/${objectId}`, { emailVerified });
  return objectId;
}

async function main() {
  const seeded = await request('GET', '/classes/Country?limit=1');
  if (seeded.results.length > 0) {
    console.log('Seed data already loaded.');
    return;
  }
  const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
  const saved = {};
  for (const object of seed.objects) {
    const objectId = await save(object, saved);
    if (object.ref) {
      saved[object.ref] = { className: object.className, objectId };
    }
  }
  const closed = { create: {}, update: {}, delete: {}, addField: {} };
  const readOnly = { ...closed, find: { '*': true }, get: { '*': true }, count: { '*': true } };
  for (const className of seed.readOnlyClasses) {
    await request('PUT', `/schemas/${className}`, { classLevelPermissions: readOnly });
  }
  for (const className of seed.masterOnlyClasses) {
    await request('POST', `/schemas/${className}`, { classLevelPermissions: { ...closed, find: {}, get: {}, count: {} } });
  }
  console.log(`Seeded ${seed.objects.length} objects.`);
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
