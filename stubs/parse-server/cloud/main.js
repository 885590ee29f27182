// The app's cloud functions, written for the local backend from the app's calls. Each answer is
// computed from the data: the user's country decides prices, currency, branches, terms and the
// quote address; the user's list is their QuoteList and its ProductPerQuoteList rows.
const MASTER = { useMasterKey: true };

function pointer(className, objectId) {
  return Parse.Object.extend(className).createWithoutData(objectId);
}

async function countryOfUser(userId) {
  const user = await new Parse.Query(Parse.User).include('country.currency').get(userId, MASTER);
  return user.get('country');
}

async function quoteListOfUser(userId) {
  const quoteList = await new Parse.Query('QuoteList')
    .equalTo('user', pointer('_User', userId))
    .first(MASTER);
  if (!quoteList) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'The user has no quote list.');
  }
  return quoteList;
}

function listRowQuery(quoteList, productId) {
  return new Parse.Query('ProductPerQuoteList')
    .equalTo('quoteList', quoteList)
    .equalTo('product', pointer('Product', productId));
}

// The country's own row, or the general one (without a country) when it has none.
async function countryRow(className, country) {
  const own = await new Parse.Query(className).equalTo('country', country).first(MASTER);
  return own || new Parse.Query(className).doesNotExist('country').first(MASTER);
}

async function termsOf(country) {
  const terms = await countryRow('TermsAndConditions', country);
  return terms.get('text');
}

// Links the installation to the user, or unlinks it when user is null.
async function saveInstallationUser(installationId, user) {
  const installation = await new Parse.Query(Parse.Installation).get(installationId, MASTER);
  if (user) {
    installation.set('user', user);
  } else {
    installation.unset('user');
  }
  await installation.save(null, MASTER);
  return true;
}

function escapeRegex(text) {
  return text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
}

Parse.Cloud.define('getCategories', () =>
  new Parse.Query('Category').ascending('order').find(MASTER));

Parse.Cloud.define('getSubcategories', ({ params }) =>
  new Parse.Query('Subcategory')
    .equalTo('category', pointer('Category', params.categoryId))
    .ascending('name')
    .find(MASTER));

Parse.Cloud.define('getProducts', ({ params }) =>
  new Parse.Query('Product')
    .equalTo('subcategory', pointer('Subcategory', params.subcategoryId))
    .ascending('catalog')
    .find(MASTER));

Parse.Cloud.define('getProduct', async ({ params }) => {
  const product = await new Parse.Query('Product').get(params.productId, MASTER);
  const country = await countryOfUser(params.userId);
  const price = await new Parse.Query('Price')
    .equalTo('product', product)
    .equalTo('country', country)
    .first(MASTER);
  if (!price) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'The product has no price in this country.');
  }
  return { product, price, currency: country.get('currency') };
});

Parse.Cloud.define('searchProducts', ({ params }) => {
  const pattern = escapeRegex(params.content);
  return Parse.Query.or(
    new Parse.Query('Product').matches('catalog', pattern, 'i'),
    new Parse.Query('Product').matches('description', pattern, 'i'))
    .ascending('catalog')
    .find(MASTER);
});

Parse.Cloud.define('addProductToMyList', async ({ params }) => {
  const quoteList = await quoteListOfUser(params.userId);
  let row = await listRowQuery(quoteList, params.productId).first(MASTER);
  if (!row) {
    row = new Parse.Object('ProductPerQuoteList');
    row.set('quoteList', quoteList);
    row.set('product', pointer('Product', params.productId));
  }
  row.set('quantity', params.quantity);
  await row.save(null, MASTER);
  return true;
});

Parse.Cloud.define('getMyList', async ({ params }) => {
  const quoteList = await quoteListOfUser(params.userId);
  const productsPerList = await new Parse.Query('ProductPerQuoteList')
    .equalTo('quoteList', quoteList)
    .include('product')
    .ascending('createdAt')
    .find(MASTER);
  const country = await countryOfUser(params.userId);
  const prices = await new Parse.Query('Price')
    .containedIn('product', productsPerList.map((row) => row.get('product')))
    .equalTo('country', country)
    .find(MASTER);
  return { productsPerList, prices, currency: country.get('currency') };
});

Parse.Cloud.define('removeProductFromMyList', async ({ params }) => {
  const quoteList = await quoteListOfUser(params.userId);
  const row = await listRowQuery(quoteList, params.productId).first(MASTER);
  if (!row) {
    return false;
  }
  await row.destroy(MASTER);
  return true;
});

Parse.Cloud.define('getTermsAndConditions', async ({ params }) =>
  termsOf(await countryOfUser(params.userId)));

Parse.Cloud.define('getRegisterTermsAndConditions', ({ params }) =>
  termsOf(pointer('Country', params.countryId)));

Parse.Cloud.define('getSchneiderOffices', () =>
  new Parse.Query('Office').ascending('name').find(MASTER));

Parse.Cloud.define('getBranches', async ({ params }) =>
  new Parse.Query('Branch')
    .equalTo('country', await countryOfUser(params.userId))
    .ascending('name')
    .find(MASTER));

Parse.Cloud.define('getPdfStructure', async ({ params }) =>
  countryRow('PdfStructure', await countryOfUser(params.userId)));

Parse.Cloud.define('getEmailStructure', async ({ params }) => {
  const emailStructure = await countryRow('EmailStructure', await countryOfUser(params.userId));
  return emailStructure.get('email');
});

Parse.Cloud.define('saveLastQuotation', ({ params }) => {
  const quotation = new Parse.Object('Quotation');
  quotation.set('installationId', params.installation_id);
  quotation.set('date', params.quotation_date);
  quotation.set('branches', params.quotation_branches.map((id) => pointer('Branch', id)));
  return quotation.save(null, MASTER);
});

Parse.Cloud.define('assignUserToInstallation', ({ params }) =>
  saveInstallationUser(params.installation_id, pointer('_User', params.user_id)));

Parse.Cloud.define('logoutUser', ({ params }) => saveInstallationUser(params.installation_id, null));
