// Stand-in for Keycloak (sign-in service), not the real server: POST /keycloak/token signs an RS256
// JWT for the password grant that LHIA's client sends, GET /keycloak/certs serves the public key.
package stubs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class KeycloakStub implements HttpHandler {

  private static final long EXPIRES_IN = 300;
  private final RSAKey key;

  KeycloakStub() throws JOSEException {
    key = new RSAKeyGenerator(2048).keyID("stub-key").generate();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String body = StubsLauncher.read(exchange);
    if (exchange.getRequestURI().getPath().endsWith("/certs")) {
      StubsLauncher.answer(exchange, 200, new JWKSet(key.toPublicJWK()).toJSONObject());
      return;
    }
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] keyValue = pair.split("=", 2);
      if (keyValue.length == 2 && !keyValue[1].isEmpty()) {
        form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
      }
    }
    // Only checks that these four fields are present and non-empty, so any username, password,
    // client or grant type gets a token, unlike Keycloak, which checks the credentials and rejects
    // bad ones with invalid_grant.
    if (!form.keySet().containsAll(List.of("username", "password", "client_id", "grant_type"))) {
      StubsLauncher.answer(exchange, 401, Map.of("error", "invalid_grant"));
      return;
    }
    try {
      JWTClaimsSet claims = new JWTClaimsSet.Builder()
          .subject(form.get("username"))
          .claim("azp", form.get("client_id"))
          .issueTime(new Date())
          .expirationTime(new Date(System.currentTimeMillis() + EXPIRES_IN * 1000))
          .build();
      SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
      jwt.sign(new RSASSASigner(key));
      StubsLauncher.answer(exchange, 200,
          Map.of("access_token", jwt.serialize(), "token_type", "Bearer", "expires_in", EXPIRES_IN));
    } catch (JOSEException e) {
      throw new IOException(e);
    }
  }

  // True when the Authorization header holds an unexpired bearer token that this stand-in signed
  boolean signed(String authorization) {
    try {
      SignedJWT jwt = SignedJWT.parse(authorization.substring("Bearer ".length()));
      return jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()))
          && jwt.getJWTClaimsSet().getExpirationTime().after(new Date());
    } catch (Exception e) {
      return false;
    }
  }
}
