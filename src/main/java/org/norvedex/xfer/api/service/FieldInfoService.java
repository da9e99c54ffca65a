package org.norvedex.xfer.api.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.FieldInfo;
import org.norvedex.xfer.api.transform.FieldDef;
import org.norvedex.xfer.api.transform.FieldFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the IFieldInfoService uses spring injected Hashmaps
 * of fields mapped to FieldInfo. An appTypeContext
 * implementation is also injected that provides the application type context
 * This provides simple set of helper methods that operate in that app type's
 * field set.
 */
public class FieldInfoService implements IFieldInfoService {

  /* TODO: It would be better to associate with each application a DefaultFieldDefs file,
   * or other config/resource files that maps the field names to FieldInfo at runtime,
   * so that we wouldn't have to hard code field names here.
   */
  private static final String SSN_COLUMN_NAME = "ssn";
  /**
   * Column names are looked up in whichever field map the current context selects.
   */
  private static final String CRYPTO_KEY_ID_COLUMN_NAME = "cryptokeyid";
  private static final String SUPP_CRYPTO_KEY_ID_COLUMN_NAME = "supp_crypto_key_id";

  private IAppTypeContext appTypeContext;
  // The hashmap of Apply fields
  private Map<String, FieldInfo> applyFields;
  // The hashmap of BogFW fields
  private Map<String, FieldInfo> bogFields;
  // The hashmap of Intl fields
  private Map<String, FieldInfo> intlFields;

  /**
   * Built on the first Unspecified lookup from the Apply and BogFW maps. Intl fields are not
   * included.
   */
  private volatile Map<String, FieldInfo> unspecifiedFields;

  private Logger logger = LoggerFactory.getLogger(FieldInfoService.class);

  /**
   * The resource names must match the field-map bean names in the Spring context.
   */
  @Resource(name="applyFields")
  public void setApplyFields(Map<String, FieldInfo> fields) {
    this.applyFields = fields;
  }

  @Resource(name="bogFields")
  public void setBogFields(Map<String, FieldInfo> fields) {
    this.bogFields = fields;
  }

  @Resource(name="intlFields")
  public void setIntlFields(Map<String, FieldInfo> fields) {
    this.intlFields = fields;
  }

  /**
   * Spring injector for app type context service. The appTypeContext helps
   * determine which hashmap to return fields for. That is, this service
   * is context sensitive and will behave based on the current app type context
   */
  @Override
  public void setAppTypeContext(IAppTypeContext appTypeContext) {
    this.appTypeContext = appTypeContext;
  }

  @Override
  public IAppTypeContext getAppTypeContext() {
    return appTypeContext;
  }

  @Override
  public FieldInfo find(String name) {
    // Uses the type from appTypeContext, so results change with the current context.
    return getAppFields().get(name);
  }

  @Override
  public Collection<FieldInfo> getAll() {
    return getAppFields().values();
  }

  @Override
  public FieldInfo getSsn() {
    return find(SSN_COLUMN_NAME);
  }

  @Override
  public FieldInfo getCryptoKeyId() {
    return find(CRYPTO_KEY_ID_COLUMN_NAME);
  }

  @Override
  public FieldInfo getSuppCryptoKeyId() {
    return find(SUPP_CRYPTO_KEY_ID_COLUMN_NAME);
  }


  @Override
  public FieldDef getFieldDef(ApplicationType appType, String name) {
    // Looks up name in the map for the given appType, not the context. A null name gives a def
    // with no FieldInfo that is still valid. An unknown name is logged and the def is marked
    // invalid rather than returning null.
    FieldInfo fieldInfo = null;
    boolean validField = true;
    // locate the FieldInfo entry (with type)

    if (name != null) {
      Map<String, FieldInfo> fields = getAppFields(appType);
      fieldInfo = fields.get(name);
      if (fieldInfo == null) {
        logger.error("Download field {} is invalid.", name);
        validField = false;
      }
    }
    FieldDef def = new FieldDef(name, fieldInfo);

    if (!validField) {
      def.markInvalid();
    }
    return def;
  }


  @Override
  public FieldDef getFieldDef(ApplicationType appType, String name, Integer length) {
    // Length and formatter are applied after lookup, so an invalid mark set there is kept.
    FieldDef def = getFieldDef(appType, name);
    def.setLength(length);
    return def;
  }


  @Override
  public FieldDef getFieldDef(ApplicationType appType, String name, FieldFormatter<?> formatter) {
    FieldDef def = getFieldDef(appType, name);
    def.setFieldFormatter(formatter);
    return def;
  }


  @Override
  public FieldDef getFieldDef(ApplicationType appType, String name, Integer length,
      FieldFormatter<?> formatter) {
    FieldDef def = getFieldDef(appType, name);
    def.setLength(length);
    def.setFieldFormatter(formatter);
    return def;
  }

  private Map<String, FieldInfo> getAppFields() {
    ApplicationType appType = appTypeContext.getApplicationType();
    return getAppFields(appType);
  }

  private Map<String, FieldInfo> getAppFields(ApplicationType appType) {
    // else throw Assertion/Runtime Exception
    switch (appType) {
      case Apply: return applyFields;
      case BogFW: return bogFields;
      case Intl: return intlFields;
      case Unspecified:
        // Built once and cached. For a name in both maps the BogFW entry wins because it is added
        // second. Entries added to the injected maps later are not seen. The map is filled before
        // it is published, so a concurrent lookup never sees it empty.
        if (unspecifiedFields == null) {
          Map<String, FieldInfo> fields = new HashMap<String, FieldInfo>();
          fields.putAll(applyFields);
          fields.putAll(bogFields);
          unspecifiedFields = fields;
        }
        return unspecifiedFields;
      default:
        throw new RuntimeException("Unsupported application type: " + appTypeContext.getApplicationType());
    }
  }
}
