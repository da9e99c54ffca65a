package org.norvedex.xfer.api.service;

import java.util.Collection;

import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.FieldInfo;
import org.norvedex.xfer.api.transform.FieldDef;
import org.norvedex.xfer.api.transform.FieldFormatter;

/**
 * An application type context service that manages the discovery of FieldInfos
 * in the proper application type context.
 */
public interface IFieldInfoService {

  /**
   * The context picks the field map used by find, getAll and the fixed-name getters. getFieldDef
   * takes its application type as an argument instead.
   */
  public void setAppTypeContext(IAppTypeContext context);
  public IAppTypeContext getAppTypeContext();

  /**
   * Find a particular field, for the current app type (context)
   */
  public FieldInfo find(String name);

  /**
   * Returns all fields in this app type (context)
   */
  public Collection<FieldInfo> getAll();

  /**
   * Each looks up a fixed column name in the current context. FieldInfoService returns null when
   * the field is absent.
   */
  public FieldInfo getSsn();

  public FieldInfo getCryptoKeyId();

  public FieldInfo getSuppCryptoKeyId();

  /**
   * Used to create a field def object for the provided field name and appType.
   *
   * @param appType Application Type
   * @param name Field name
   * @return Field definition
   */
  public FieldDef getFieldDef(ApplicationType appType, String name);

  /**
   * Used to create a field def object for the provided field name, appType, and length.
   *
   * @param appType Application Type
   * @param name Field name
   * @param length Field length
   * @return Field definition
   */
  public FieldDef getFieldDef(ApplicationType appType, String name, Integer length);

  /**
   * Used to create a field def object for the provided field name, appType, and formatter.
   *
   * @param appType Application Type
   * @param name Field name
   * @param formatter Formatter
   * @return Field definition
   */
  public FieldDef getFieldDef(ApplicationType appType, String name,
      FieldFormatter<?> formatter);

  /**
   * Used to create a field def object for the provided field name, appType, length, and formatter.
   *
   * @param appType Application Type
   * @param name Field name
   * @param length Field length
   * @param formatter Formatter
   * @return Field definition
   */
  public FieldDef getFieldDef(ApplicationType appType, String name, Integer length,
      FieldFormatter<?> formatter);
}
