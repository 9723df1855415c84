// Stand-in for the flight server that AsyncManager talks to over socket.io, which is not to be had:
// it answers each event that the app sends, working every answer out of flights.json beside it.
// The login it answers stands in for a sign-in service and refuses every login.
// Start: node stubs/server/server.js (port 3000, or PORT).
const { Server } = require('socket.io');
const data = require('./flights.json');

const port = Number(process.env.PORT || 3000);
const io = new Server(port);

function findFlight(id) {
  return data.flights.find(flight => flight.id_volo === id);
}

// The detail of one flight: the flight with the one that its aircraft flies before or after, and the
// answer of each extra service asked for it in filters_info, keyed by service id.
function flightDetail(id, filterInfo) {
  const flight = findFlight(id);
  if (!flight) {
    return { info: { message: { error: 'Volo ' + id + ' non trovato' } } };
  }
  const detail = Object.assign({}, flight);
  const rotation = data.flights.find(other =>
    other.id_volo !== id && other.cod_matr_aeromobile === flight.cod_matr_aeromobile);
  if (rotation) {
    detail.volo_rotazione = rotation;
  }
  const extra = {};
  ((filterInfo && filterInfo.extras) || []).forEach(service => {
    const query = new URLSearchParams(service.queryParam);
    const served = findFlight(query.get('id_volo'));
    const answer = served && served.servizi[query.get('service')];
    extra[service.id] = answer ? JSON.stringify(answer, null, 2) : 'Nessun dato per ' + query.get('service');
  });
  return { info: { flight: detail, extra: extra } };
}

io.on('connection', socket => {
  console.log('Client connesso ' + socket.id);
  socket.on('authenticationRequest', payload => {
    socket.emit('authenticationResponse', { UUID: payload.user.UUID, authenticated: true });
  });
  socket.on('allFlights', () => {
    socket.emit('allFlights-response', JSON.stringify({ objects: data.flights }));
  });
  socket.on('sabreServicesList', () => {
    socket.emit('sabreServicesList-response', data.services);
  });
  socket.on('updateUserFilters', payload => {
    payload.user.filters.forEach(id => {
      socket.emit('serverMessage', JSON.stringify(flightDetail(id, payload.user.filters_info[id])));
    });
  });
  socket.on('alitaliaLogin', payload => {
    socket.emit('alitaliaLogin-response', {
      username: payload.username,
      authorized: false,
      message: 'Accesso rifiutato: il servizio di accesso qui è uno stand-in che non accetta login'
    });
  });
});

console.log('Flight server stand-in in ascolto sulla porta ' + port);
