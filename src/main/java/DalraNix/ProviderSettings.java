package DalraNix;

import java.util.Properties;

/**
 * A provider's settings: properties by name that each of its connections takes.
 */
class ProviderSettings extends Properties {
  private static final long serialVersionUID = 1L;
}
