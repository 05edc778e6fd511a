/*
 * Keeps the latest push token in storage under a fixed key, wrapped in Token.
 */
package so.clix.services

class TokenService(private val storageService: StorageService) {
  fun saveToken(token: String) {
    storageService.set(TOKEN_KEY, Token(token))
  }

  private companion object {
    const val TOKEN_KEY = "clix_current_push_token"
  }
}
