// Stand-in e-mail sender for the local backend: instead of sending, it appends each mail
// ({to, subject, text}, with Parse's verification and reset links in the text) as one JSON line
// to a file.
const fs = require('fs');

module.exports = (file) => ({
  sendMail({ to, subject, text }) {
    fs.appendFileSync(file, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  },
});
