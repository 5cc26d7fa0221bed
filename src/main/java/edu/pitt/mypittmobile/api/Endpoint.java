package edu.pitt.mypittmobile.api;

/**
 * An enum with the endpoints for various environments for the APIs.
 * 
 */
enum Endpoint
{
  DEV(0), TEST(1), GOLD(2), PROD(3);

  // the url with out the suffix
  private String baseUrl = "";

  /**
   * @param envCode
   *          the id of the enum for performing appropriate handling.
   */
  private Endpoint(int envCode)
  {

    // Codes 0 to 2 map to the DEV, TEST and GOLD hosts, and each of those base URLs ends in a
    // slash.
    switch (envCode)
    {
      case 0:
        baseUrl = "https://cs-dev.vendor.example/api-v1/";
        break;
      case 1:
        baseUrl = "https://cs-tst.vendor.example/api-v1/";
        break;
      case 2:
        baseUrl = "https://cs-gld.vendor.example/api-v1/";
        break;
      case 3:
        break;
    }
  }

  /**
   * getter method for the {@link #baseUrl}
   * 
   * @return the initialized url
   */
  String getBaseUrl()
  {
    return baseUrl;
  }

  /**
   * @return the current endpoint that should be used.
   */
  static Endpoint currentEndpoint()
  {
    // Always returns DEV; this return alone decides the environment for every caller.
    return DEV;
  }
}
