// The app's local Parse backend, a replacement for its hosted one: Parse Server (npm) on
// PostgreSQL, with the app's cloud functions (cloud/main.js). Mails go to the stand-in sender in
// mail-adapter.js. Started by start.sh from the folder run/, where it writes logs/ and files/.
const express = require('express');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');

const PORT = 1337;
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;
const EMAIL_FORM = /^[^@\s]+@[^@\s]+\.[^@\s]+$/;

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://cotise:cotise@127.0.0.1:5432/cotise',
    appId: 'YOUR_PARSE_APPLICATION_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey: process.env.PARSE_MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'cotiSE',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    verifyUserEmails: true,
    preventLoginWithUnverifiedEmail: false,
    emailAdapter: mailAdapter(path.resolve('mails.jsonl')),
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  });
  await server.start();

  const app = express();
  // The app expects the reset codes of the old hosted Parse: 205 for an address no user has and
  // 125 for a malformed one, where Parse Server answers 101 for both.
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => {
      if (body && body.code === 101) {
        const email = req.body && req.body.email;
        body.code = EMAIL_FORM.test(email) ? 205 : 125;
      }
      return json(body);
    };
    next();
  });
  app.use('/parse', server.app);
  app.listen(PORT, '127.0.0.1', () => console.log(`Parse Server on ${SERVER_URL}`));
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
