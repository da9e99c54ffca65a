/*
 * Builds Spring beans that describe three application record layouts: converters between strings
 * and String, Date, Boolean, Integer and Long values, a phone formatter, and three maps from field
 * name to FieldInfo. The inner FieldMap helper files each field under its name with a converter
 * and, for strings, a length. Its helper methods expand repeated blocks such as addresses, phones,
 * colleges, training entries and dependents under a prefix or a position number. Each map bean is
 * an anonymous FieldMap whose instance initializer runs every definition at construction, calling
 * the converter bean methods of the enclosing configuration. A main method builds the maps without
 * Spring and writes each one out as a CSV of name, type and length.
 */
package org.norvedex.xfer.api;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.norvedex.xfer.api.formatters.DomesticPhoneNumberFormatter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FieldInfoConfiguration {

  /**
   * Under Spring this is one instance. The apply and bog maps and the intl main_ and second_ phone
   * numbers all attach that same formatter object.
   */
  @Bean
  public IFormatter<String> domesticPhoneNumberFormatter() {
    return new DomesticPhoneNumberFormatter();
  }

  /**
   * Identity converter: both directions return the argument unchanged, so null and empty strings
   * pass through as they are.
   */
  @Bean
  public TypeInfo<String> stringTypeInfo() {
    return new TypeInfo<String>() {
      @Override
      public Class<String> getType() {
        return String.class;
      }

      @Override
      public String deserializeValue(String str) {
        return str;
      }

      // serialize is protected here but public in the Date, Boolean and Integer converters,
      // because an override in Java may widen access.
      @Override
      protected String serialize(String obj) {
        return obj;
      }
    };
  }

  /**
   * Date converter that stores a date as its epoch-millisecond count written in decimal.
   */
  @Bean
  public TypeInfo<Date> dateTypeInfo() {
    return new TypeInfo<Date>() {

      // A null or empty string gives null. Whitespace-only or non-numeric text still reaches
      // Long.parseLong and throws NumberFormatException. For example, "86400000" yields the
      // instant exactly one day after the epoch.
      @Override
      public Date deserializeValue(String str) {
        if (StringUtils.isEmpty(str)) {
          return null;
        }
        // The text is read as an absolute instant in milliseconds, not as a calendar date in any
        // local form.
        long time = Long.parseLong(str);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return cal.getTime();
      }

      @Override
      public String serialize(Date obj) {
        // Exact inverse of deserializeValue: a Date at 1500 ms becomes "1500" and reads back to
        // the same instant. A null Date stays null.
        return obj != null ? String.valueOf(obj.getTime()) : null;
      }

      @Override
      public Class<Date> getType() {
        return Date.class;
      }
    };
  }

  /**
   * Boolean converter. Blank input maps to null rather than to false, so "not given" stays apart
   * from "false".
   */
  @Bean
  public TypeInfo<Boolean> booleanTypeInfo() {
    return new TypeInfo<Boolean>() {
      @Override
      public Class<Boolean> getType() {
        return Boolean.class;
      }

      @Override
      public Boolean deserializeValue(String str) {
        // Null, empty or whitespace-only input gives null. Otherwise Boolean.parseBoolean returns
        // true only for "true" in any letter case, so "yes", "1" or " true" with a leading space
        // all give false.
        return isNotBlank(str) ? Boolean.parseBoolean(str) : null;
      }

      @Override
      public String serialize(Boolean obj) {
        // Writes "true" or "false", which deserializeValue reads back to the same value. Null
        // stays null.
        return obj != null ? obj.toString() : null;
      }
    };
  }

  /**
   * Integer converter that accepts only unsigned digit strings, ignoring surrounding whitespace.
   */
  @Bean
  public TypeInfo<Integer> intTypeInfo() {
    return new TypeInfo<Integer>() {
      @Override
      public Class<Integer> getType() {
        return Integer.class;
      }

      @Override
      public Integer deserializeValue(String str) {
        // Only text whose trimmed form is all digits gets parsed: " 42 " gives 42 and "007" gives
        // 7. Text such as "-5", "+5" or "4.5" fails isNumeric and gives null. A digit string
        // beyond Integer.MAX_VALUE, such as "3000000000", passes the check and makes
        // Integer.valueOf throw NumberFormatException.
        if (isNotBlank(str) && StringUtils.isNumeric(str.trim())) {
          return Integer.valueOf(str.trim());
        }
        return null;
      }

      @Override
      public String serialize(Integer obj) {
        // toString writes a leading minus for negatives. deserializeValue turns text such as "-3"
        // into null, so only non-negative values survive a round trip.
        return obj != null ? obj.toString() : null;
      }
    };
  }

  /**
   * Long converter, used for the app, term, major and year identifiers.
   */
  @Bean
  public TypeInfo<Long> longTypeInfo() {
    return new TypeInfo<Long>() {
      @Override
      public Class<Long> getType() {
        return Long.class;
      }

      @Override
      public Long deserializeValue(String str) {
        // Unlike the Integer converter, this one neither trims nor checks digits. "-12" parses to
        // -12, but " 12" or "abc" make Long.valueOf throw NumberFormatException. Blank input gives
        // null.
        return isNotBlank(str) ? Long.valueOf(str) : null;
      }

      @Override
      protected String serialize(Long obj) {
        // Plain decimal text that Long.valueOf reads back exactly, negatives included.
        return obj != null ? obj.toString() : null;
      }
    };
  }

  /**
   * A non-static inner class, so its helpers can call the enclosing configuration's converter and
   * formatter bean methods. Every helper writes through HashMap.put keyed by field name. Defining
   * a name twice therefore keeps only the later FieldInfo, and the map keeps no record of
   * definition order.
   */
  public class FieldMap extends HashMap<String, FieldInfo> {

    /**
     * Files a field under its name with the given converter and length 0, passing false for both
     * trailing constructor flags. Returns the stored FieldInfo so callers can chain further
     * settings such as a formatter.
     */
    protected FieldInfo define(String name, TypeInfo<?> typeInfo) {
      FieldInfo fi = new FieldInfo(name, typeInfo, 0, false, false);
      put(name, fi);
      return fi;
    }

    /**
     * Files a String field with the string converter and the given length. For example,
     * defineStr("ccc_id", 8) stores ccc_id as String with length 8. Several callers pass 0, which
     * is the same length a define call sets.
     */
    protected FieldInfo defineStr(String name, int length) {
      FieldInfo fi = new FieldInfo(name, stringTypeInfo(), length, false, false);
      put(name, fi);
      return fi;
    }

    /**
     * Stores a FieldInfo built elsewhere, keyed by its own getName(). This is for fields whose
     * constructor flags differ from the false, false that define and defineStr always pass.
     */
    protected void add(FieldInfo info) {
      put(info.getName(), info);
    }

    /**
     * Defines the twelve fields of one domestic college entry, each named col<pos>_. For example,
     * pos 2 gives col2_ceeb with length 7, col2_name with length 30 and col2_start_date as a Date.
     * Calling it once per position is how the apply map gets col1_ through col4_.
     */
    protected void college(int pos) {
      defineStr("col" + pos + "_ceeb", 7);
      defineStr("col" + pos + "_cds", 6);
      defineStr("col" + pos + "_cds_full", 14);
      define("col" + pos + "_not_listed", booleanTypeInfo());
      defineStr("col" + pos + "_name", 30);
      defineStr("col" + pos + "_city", 20);
      defineStr("col" + pos + "_state", 30);
      defineStr("col" + pos + "_country", 2);
      define("col" + pos + "_start_date", dateTypeInfo());
      define("col" + pos + "_end_date", dateTypeInfo());
      define("col" + pos + "_degree_date", dateTypeInfo());
      defineStr("col" + pos + "_degree_obtained", 1);
    }

    /**
     * Defines sixteen fields under the same col<pos>_ names that college uses. Code fields are
     * widened to 30 and city to 50, state is 2 characters, and four fields are added:
     * non_us_province, expelled_status, primary_instruction_language and major. Both methods write
     * the same names, so calling both for one position leaves whichever ran last.
     */
    protected void intlCollege(int pos) {
      defineStr("col" + pos + "_ceeb", 30);
      defineStr("col" + pos + "_cds", 30);
      defineStr("col" + pos + "_cds_full", 30);
      define("col" + pos + "_not_listed", booleanTypeInfo());
      defineStr("col" + pos + "_name", 30);
      defineStr("col" + pos + "_city", 50);
      defineStr("col" + pos + "_state", 2);
      defineStr("col" + pos + "_non_us_province", 50);
      defineStr("col" + pos + "_country", 2);
      define("col" + pos + "_start_date", dateTypeInfo());
      define("col" + pos + "_end_date", dateTypeInfo());
      define("col" + pos + "_degree_date", dateTypeInfo());
      defineStr("col" + pos + "_degree_obtained", 1);
      define("col" + pos + "_expelled_status", booleanTypeInfo());
      defineStr("col" + pos + "_primary_instruction_language", 8);
      defineStr("col" + pos + "_major", 100);
    }

    /**
     * Defines four fields for practical training entry pos: pt<pos>_start_date and
     * pt<pos>_end_date as Dates, a 3-character type and a 32-character authorizing school.
     */
    protected void intlPt(int pos) {
      define("pt" + pos + "_start_date", dateTypeInfo());
      define("pt" + pos + "_end_date", dateTypeInfo());
      defineStr("pt" + pos + "_type", 3);
      defineStr("pt" + pos + "_authorizing_school", 32);
    }

    /**
     * Defines seven fields for dependent pos. For example, pos 10 gives dep10_first_name with
     * length 25, dep10_no_first_name as a Boolean and dep10_date_of_birth as a Date.
     */
    protected void intlDependent(int pos) {
      defineStr("dep" + pos + "_first_name", 25);
      define("dep" + pos + "_no_first_name", booleanTypeInfo());
      defineStr("dep" + pos + "_last_name", 25);
      define("dep" + pos + "_date_of_birth", dateTypeInfo());
      defineStr("dep" + pos + "_country_of_birth", 2);
      defineStr("dep" + pos + "_gender", 1);
      defineStr("dep" + pos + "_relationship", 20);
    }

    /**
     * Defines nine domestic address fields, each joined directly to the prefix with no separator,
     * so the caller supplies any underscore. addr("perm_") gives perm_streetaddress1 and
     * perm_zip4, while addr("") gives plain streetaddress1 and zip4.
     */
    protected void addr(String prefix) {
      defineStr(prefix + "streetaddress1", 50);
      defineStr(prefix + "streetaddress2", 50);
      defineStr(prefix + "city", 50);
      defineStr(prefix + "postalcode", 20);
      defineStr(prefix + "state", 2);
      defineStr(prefix + "nonusaprovince", 30);
      defineStr(prefix + "country", 2);
      defineStr(prefix + "address_validation", 1);
      defineStr(prefix + "zip4", 4);
    }

    /**
     * Defines ten address fields in the intl naming scheme, joined to the prefix the same way as
     * addr. They include street_1, zip_code, non_us_postal_code and two Boolean flags.
     */
    protected void intlAddr(String prefix) {
      define(prefix + "non_us_address", booleanTypeInfo());
      defineStr(prefix + "street_1", 50);
      defineStr(prefix + "street_2", 50);
      defineStr(prefix + "city", 50);
      defineStr(prefix + "state", 2);
      defineStr(prefix + "zip_code", 20);
      defineStr(prefix + "non_us_province", 50);
      defineStr(prefix + "non_us_postal_code", 30);
      defineStr(prefix + "country", 2);
      define(prefix + "address_verified", booleanTypeInfo());
    }

    /**
     * Defines three phone fields under the prefix, with no formatter on the number.
     * intlPhone("non_us_") yields non_us_phone_number (25), non_us_phone_ext (4) and
     * non_us_phone_auth_txt as a Boolean.
     */
    protected void intlPhone(String prefix) {
      defineStr(prefix + "phone_number", 25);
      defineStr(prefix + "phone_ext", 4);
      define(prefix + "phone_auth_txt", booleanTypeInfo());
    }

    /**
     * Writes the same three names as the one-argument overload but attaches the given formatter to
     * the phone_number field only. The extension and the flag stay unformatted.
     */
    protected void intlPhone(String prefix, IFormatter<String> formatter) {
      defineStr(prefix + "phone_number", 25).formatter(formatter);
      defineStr(prefix + "phone_ext", 4);
      define(prefix + "phone_auth_txt", booleanTypeInfo());
    }

    /**
     * Builds one person block of 18 fields under a single prefix. Five are its own name,
     * relationship and email fields, three come from intlPhone and ten from intlAddr, for example
     * emergency_contact_phone_number and emergency_contact_street_1. The phone defined here has no
     * formatter.
     */
    protected void intlContact(String prefix) {
      defineStr(prefix + "first_name", 25);
      define(prefix + "no_first_name", booleanTypeInfo());
      defineStr(prefix + "last_name", 25);
      defineStr(prefix + "relationship", 20);
      intlPhone(prefix);
      defineStr(prefix + "email", 50);
      intlAddr(prefix);
    }

    /**
     * Domestic phone block: the prefix is joined straight to "phone". phone("main") defines
     * mainphone with length 14 and the domestic formatter, plus mainphone_ext and
     * mainphone_auth_text.
     */
    protected void phone(String prefix) {
      defineStr(prefix + "phone", 14).formatter(domesticPhoneNumberFormatter());
      defineStr(prefix + "phone_ext", 4);
      define(prefix + "phone_auth_text", booleanTypeInfo());
    }

    /**
     * Defines one Boolean integrity_fg_ field per code. Codes below 10 get a leading zero, so 4
     * becomes integrity_fg_04 and 47 stays integrity_fg_47. A repeated code produces one entry.
     */
    protected void resIntFlag(int[] flags) {
      for (int f : flags) {
        define("integrity_fg_" + (f < 10 ? "0" : "") + f, booleanTypeInfo());
      }
    }

  }

  /**
   * Field catalog for the standard application record. The anonymous FieldMap runs the whole block
   * below as its instance initializer, so the map is fully filled when this method returns.
   */
  @Bean
  public Map<String, FieldInfo> applyFields() {
    return new FieldMap() {
      {
        // app_id, term_id and major_id use the Long converter, which accepts a sign but not
        // surrounding spaces.
        define("app_id", longTypeInfo());
        defineStr("ccc_id", 8);
        defineStr("status", 1);
        defineStr("college_id", 3);
        define("term_id", longTypeInfo());
        define("major_id", longTypeInfo());
        defineStr("cip_code", 6);
        defineStr("major_category", 100);
        defineStr("intended_major", 30);
        defineStr("edu_goal", 1);
        defineStr("highest_edu_level", 5); // bin
        define("consent_indicator", booleanTypeInfo());
        defineStr("app_lang", 2);
        define("esignature", booleanTypeInfo());
        define("ack_fin_aid", booleanTypeInfo());
        define("fin_aid_ref", booleanTypeInfo());
        defineStr("confirmation", 30);
        defineStr("sup_page_code", 30);
        defineStr("last_page", 25);

        // Unprefixed mailing-address fields such as streetaddress1, city and state, followed by
        // the same nine fields under perm_ for the permanent address.
        addr("");
        addr("perm_");

        define("non_us_address", booleanTypeInfo());
        define("no_perm_address_homeless", booleanTypeInfo());
        define("no_mailing_address_homeless", booleanTypeInfo());
        defineStr("email", 50);

        // *** correspondence

        define("address_same", booleanTypeInfo());

        // *** contact

        phone("main");
        // The international number is a plain 25-character string with no formatter. Only
        // mainphone and secondphone carry the domestic formatter.
        defineStr("mainphoneintl", 25);
        phone("second");
        defineStr("secondphoneintl", 25);

        // *** education

        defineStr("enroll_status", 1);
        defineStr("hs_edu_level", 1);
        define("hs_comp_date", dateTypeInfo()); // bin
        defineStr("higher_edu_level", 1);
        define("higher_comp_date", dateTypeInfo()); // bin
        define("hs_not_attended", booleanTypeInfo());   // *.hs
        define("cahs_graduated", booleanTypeInfo());    // *.hs
        define("cahs_3year", booleanTypeInfo());    // *.hs
        define("non_credit", booleanTypeInfo());
        defineStr("highest_grade_completed", 2);
        define("completed_eleventh_grade", booleanTypeInfo());
        defineStr("grade_point_average", 5);  // from 0.000 to 4.500 or 0 to 9; 9= weighted Grade Info Available, Not Provided, 0= 9th Grade or Below
        define("highest_english_course", intTypeInfo());
        defineStr("highest_english_grade", 2);
        define("highest_math_course_taken", intTypeInfo());
        defineStr("highest_math_taken_grade", 2);
        define("highest_math_course_passed", intTypeInfo());
        defineStr("highest_math_passed_grade", 2);
        define("college_expelled_summary", booleanTypeInfo());   // *.col
        // Expelled flags for colleges 1 to 4 are defined here because college(pos) adds no
        // expelled_status field.
        define("col1_expelled_status", booleanTypeInfo());
        define("col2_expelled_status", booleanTypeInfo());
        define("col3_expelled_status", booleanTypeInfo());
        define("col4_expelled_status", booleanTypeInfo());

        defineStr("hs_name", 30);
        defineStr("hs_city", 20);
        defineStr("hs_state", 2);
        defineStr("hs_country", 2);
        defineStr("hs_cds", 6);
        defineStr("hs_cds_full", 14);
        defineStr("hs_ceeb", 7);
        define("hs_not_listed", booleanTypeInfo());  // not in apply.*

        define("home_schooled", booleanTypeInfo());   // *.hs
        define("college_count", intTypeInfo());   // *.col
        define("hs_attendance", intTypeInfo());   // *.hs
        define("coenroll_confirm", booleanTypeInfo());   // *.hs

        // *** personal

        defineStr("gender", 1);
        define("over19_married", booleanTypeInfo());
        define("under19_ind", booleanTypeInfo());

        // *** parents
        defineStr("pg_firstname", 20);  // not in parents.*
        defineStr("pg_lastname", 25);
        defineStr("pg_rel", 1);
        defineStr("pg1_edu", 1);  // bin
        defineStr("pg2_edu", 1);  // bin
        defineStr("pg_edu_mis", 2);   // bin

        // *** demographics

        defineStr("race_ethnic", 0);   // not in demographics.*
        define("hispanic", booleanTypeInfo());    // *.demog, bin
        defineStr("race_group", 0); 
        defineStr("race_ethnic_full", 0); // *, bin

        // *** ssn

        defineStr("salt", 0);
        defineStr("ssn", 0);
        defineStr("ssn_type", 1);
        define("ssn_exception", booleanTypeInfo());
        define("ssn_no", booleanTypeInfo());
        define("cryptokeyid", intTypeInfo());
        defineStr("ssn_display", 10);

        // *** name

        define("birthdate", dateTypeInfo());
        defineStr("firstname", 50);
        defineStr("middlename", 50);
        defineStr("lastname", 50);
        defineStr("suffix", 3);       // bin

        defineStr("otherfirstname", 50);  // not in name.*
        defineStr("othermiddlename", 50);
        defineStr("otherlastname", 50);

        define("preferred_name", booleanTypeInfo());

        defineStr("preferred_firstname", 50);
        defineStr("preferred_middlename", 50);
        defineStr("preferred_lastname", 50);

        // *** residency

        defineStr("citizenship_status", 1);
        defineStr("alien_reg_number", 20);
        defineStr("visa_type", 20);   // bin
        define("no_documents", booleanTypeInfo());
        define("alien_reg_issue_date", dateTypeInfo());
        define("alien_reg_expire_date", dateTypeInfo());
        define("alien_reg_no_expire", booleanTypeInfo());
        defineStr("military_status", 1);
        define("military_discharge_date", dateTypeInfo());
        defineStr("military_home_state", 2);
        defineStr("military_home_country", 2);
        define("military_ca_stationed", booleanTypeInfo());
        define("military_stationed_ca_ed", booleanTypeInfo());
        defineStr("military_legal_residence", 2);
        defineStr("discharge_type", 1);   // bin
        define("ca_res_2_years", booleanTypeInfo());
        define("ca_date_current", dateTypeInfo());
        define("ca_not_arrived", booleanTypeInfo());
        define("ca_college_employee", booleanTypeInfo());
        define("ca_school_employee", booleanTypeInfo());
        define("ca_seasonal_ag", booleanTypeInfo());
        define("homeless_youth", booleanTypeInfo());
        define("ca_foster_youth", booleanTypeInfo());
        define("ca_outside_tax", booleanTypeInfo());
        define("ca_outside_tax_year", dateTypeInfo());
        define("ca_outside_voted", booleanTypeInfo());
        define("ca_outside_voted_year", dateTypeInfo());
        define("ca_outside_college", booleanTypeInfo());
        define("ca_outside_college_year", dateTypeInfo());
        define("ca_outside_lawsuit", booleanTypeInfo());
        define("ca_outside_lawsuit_year", dateTypeInfo());
        defineStr("res_status", 1);
        define("res_status_change", booleanTypeInfo());
        define("res_prev_date", dateTypeInfo());
        define("adm_ineligible", intTypeInfo());
        define("elig_ab540", booleanTypeInfo());
        define("res_area_a", intTypeInfo());
        define("res_area_b", intTypeInfo());
        define("res_area_c", intTypeInfo());
        define("res_area_d", intTypeInfo());
        define("experience", intTypeInfo());
        define("recommend", intTypeInfo());
        defineStr("comments", 0);
        defineStr("dependent_status", 1);


        // *** fafsa

        defineStr("foster_youth_status", 1);  // not in fafsa.*
        define("foster_youth_preference", booleanTypeInfo());
        define("foster_youth_mis", booleanTypeInfo());
        define("foster_youth_priority", booleanTypeInfo());

        // *** signature
        defineStr("signature", 0);

        // *** denormalized
        defineStr("college_name", 50);
        defineStr("district_name", 50);
        defineStr("term_code", 15);
        defineStr("term_description", 100);
        define("term_start", dateTypeInfo());
        define("term_end", dateTypeInfo());
        defineStr("major_code", 30);
        defineStr("major_description", 100);

        // *** bin
        define("comfortable_english", booleanTypeInfo()); // *.survey
        define("financial_assistance", booleanTypeInfo());
        define("tanf_ssi_ga", booleanTypeInfo());
        define("foster_youths", booleanTypeInfo());

        define("athletic_intercollegiate", booleanTypeInfo());
        define("athletic_intramural", booleanTypeInfo());
        define("athletic_not_interested", booleanTypeInfo());

        define("academic_counseling", booleanTypeInfo());
        define("basic_skills", booleanTypeInfo());
        define("calworks", booleanTypeInfo());
        define("career_planning", booleanTypeInfo());
        define("child_care", booleanTypeInfo());
        define("counseling_personal", booleanTypeInfo());
        define("dsps", booleanTypeInfo());
        define("eops", booleanTypeInfo());
        define("esl", booleanTypeInfo());
        define("health_services", booleanTypeInfo());
        define("housing_info", booleanTypeInfo());
        define("employment_assistance", booleanTypeInfo());
        define("online_classes", booleanTypeInfo());
        define("reentry_program", booleanTypeInfo());
        define("scholarship_info", booleanTypeInfo());
        define("student_government", booleanTypeInfo());
        define("testing_assessment", booleanTypeInfo());
        define("transfer_info", booleanTypeInfo());
        define("tutoring_services", booleanTypeInfo());
        define("veterans_services", booleanTypeInfo());

        // integrity_flags goes through define with the string converter, so it is a String field
        // with length 0.
        define("integrity_flags", stringTypeInfo());
        defineStr("ip_address", 15);

        defineStr("campaign1", 255);
        defineStr("campaign2", 255);
        defineStr("campaign3", 255);

        // Thirty distinct codes. They produce integrity_fg_ fields only for the numbers listed,
        // running from integrity_fg_01 to integrity_fg_81.
        resIntFlag(new int[]{1, 2, 3, 4, 11, 30, 40, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
          62, 63, 64, 65, 70, 71, 80, 81});
        // Four college blocks, giving 48 fields from col1_ceeb to col4_degree_obtained.
        college(1);
        college(2);
        college(3);
        college(4);

        // The four timestamps use the Date converter, so they travel as epoch-millisecond text.
        define("tstmp_submit", dateTypeInfo());
        define("tstmp_create", dateTypeInfo());
        define("tstmp_update", dateTypeInfo());
        define("tstmp_download", dateTypeInfo());

        // Adds the supplementary question columns: each AppQuestionType constant is mapped to a
        // converter and expanded into numbered fields. A constant missing from this switch reaches
        // the default branch and throws IllegalArgumentException. That aborts building the map, so
        // the bean fails to build.
        for (AppQuestionType type : AppQuestionType.values()) {
          TypeInfo<?> typeInfo;
          switch (type) {
            case check:
            case yesno:
              typeInfo = booleanTypeInfo();
              break;
            case country:
            case menu:
            case state:
            case text:
            case phonenumber:
            case secret:
              typeInfo = stringTypeInfo();
              break;
            case date:
              typeInfo = dateTypeInfo();
              break;
            default:
              throw new IllegalArgumentException("Unable to map question type to type info: " + type);
          }
          // Numbers run from 1 up to the type's limit inclusive, zero-padded to two digits below
          // 10. A text type with limit 12 gives supp_text_01 through supp_text_12; a limit of 0
          // adds nothing.
          for (int i = 1; i <= type.getLimit(); i++) {
            String name = "supp_" + type.name() + "_" + (i < 10 ? "0" : "") + i;

            // Only secret questions pass true as the last constructor argument. Every supp field
            // passes true as the fourth argument, which define and defineStr never do. All fields
            // of one type share the same converter object.
            boolean encrypted = type == AppQuestionType.secret;
            FieldInfo fi = new FieldInfo(name, typeInfo, 0, true, encrypted);

            add(fi);
          }
        }
        // Added after the loop with the same fourth-argument flag as the supp fields. It is an
        // Integer field, parsed by the digits-only rules of intTypeInfo.
        add(new FieldInfo("supp_crypto_key_id", intTypeInfo(), 0, true, false));
      }
    };
  }

  /**
   * Field catalog for the bog record, filled the same way as applyFields. It has no supplementary
   * question fields and no integrity flags.
   */
  @Bean
  public Map<String, FieldInfo> bogFields() {
    return new FieldMap() {
      {
        // Main
        define("app_id", longTypeInfo());                           //app_id I(11) UNSIGNED
        defineStr("ccc_id", 8);                          //ccc_id C(8)
        defineStr("status", 1);                          //status C(1)
        defineStr("app_lang", 2);                                   //app_lang C(2)

        // BoGEnrollment
        defineStr("college_id", 3);                      //college_id C(3)
        defineStr("college_name", 50);                   //college_name C(50)
        define("year_code", longTypeInfo());                   //year_code I(9)
        defineStr("year_description", 100);              //year_description C(100)
        defineStr("confirmation_number", 25);            //confirmation_number C(25)
        defineStr("term_code", 5);                       //term_code C(5)

        // BoGDetermination
        defineStr("determined_residentca", 1);           //determined_residentca C(1)
        defineStr("determined_ab540_eligible", 1);       //determined_ab540_eligible C(1)
        defineStr("determined_non_res_exempt", 1);       //determined_non_res_exempt C(1)
        defineStr("determined_homeless", 1);             //determined_homeless C(1)
        defineStr("student_college_id", 20);             //student_college_id C(20)

        // BoGName
        defineStr("firstname", 50);                      //firstname C(50)
        defineStr("middlename", 50);                     //middlename C(50)
        defineStr("lastname", 50);                       //lastname C(50)
        define("preferred_name", booleanTypeInfo());             //preferred_name C(1)
        defineStr("preferred_firstname", 50);            //preferred_firstname C(50)
        defineStr("preferred_middlename", 50);           //preferred_middlename C(50)
        defineStr("preferred_lastname", 50);             //preferred_lastname C(50)

        // BoGContact
        defineStr("mainphone", 14)                                   //mainphone C(14)
            .formatter(domesticPhoneNumberFormatter());
        // Together with the lines around it, this matches what phone("main") defines, plus a
        // separate unformatted 25-character international number.
        defineStr("mainphoneintl", 25);                  //mainphoneintl C(25)
        defineStr("mainphone_ext", 4);                   //mainphone_ext C(4)
        define("mainphone_auth_text", booleanTypeInfo());        //mainphone_auth_text C(1)
        defineStr("email", 50);                          //email C(50)

        // BoGResidency
        define("non_us_address", booleanTypeInfo());             //non_us_address C(1)

        // BoGAddress
        defineStr("streetaddress1", 50);                 //streetaddress1 C(50)
        defineStr("streetaddress2", 50);                 //streetaddress2 C(50)
        defineStr("city", 50);                           //city C(50)
        defineStr("state", 2);                           //state C(2)
        defineStr("province", 30);                       //province C(30)
        defineStr("country", 2);                         //country C(2)
        defineStr("postalcode", 20);                     //postalcode C(20)
        // Here the homeless flags are 1-character Strings, while applyFields and intlFields define
        // the same names with the Boolean converter. The type a value gets therefore depends on
        // which map is consulted.
        defineStr("no_perm_address_homeless", 1);        //no_perm_address_homeless C(1)
        defineStr("no_mailing_address_homeless", 1);     //no_mailing_address_homeless C(1)

        // BoGSSNDetails
        defineStr("ssn", 0);                             //ssn C
        defineStr("ssn_type", 1);                        //ssn_type C(1)
        define("ssn_exception", booleanTypeInfo());              //ssn_exception C(1)
        define("ssn_no", booleanTypeInfo());                     //ssn_no C(1)
        define("cryptokeyid", intTypeInfo());             //cryptokeyid I
        defineStr("ssn_hash", 0);                        //ssn_hash C

        // BoGDemographics
        define("birthdate", dateTypeInfo());                   //birthdate D
        defineStr("marital_status", 1);                  //marital_status C(1)
        defineStr("reg_dom_partner", 1);                 //reg_dom_partner C(1)
        defineStr("born_before_23_year", 1);             //born_before_23_year C(1)
        defineStr("married_or_rdp", 1);                  //married_or_rdp C(1)
        defineStr("us_veteran", 1);                      //us_veteran C(1)
        defineStr("dependents", 1);                      //dependents C(1)
        defineStr("parents_deceased", 1);                //parents_deceased C(1)
        defineStr("emancipated_minor", 1);               //emancipated_minor C(1)
        defineStr("legal_guardianship", 1);              //legal_guardianship C(1)
        defineStr("homeless_youth_school", 1);           //homeless_youth_school C(1)
        defineStr("homeless_youth_hud", 1);              //homeless_youth_hud C(1)
        defineStr("homeless_youth_other", 1);            //homeless_youth_other C(1)
        defineStr("dependent_on_parent_taxes", 1);       //dependent_on_parent_taxes C(1)
        defineStr("living_with_parents", 1);             //living_with_parents C(1)
        defineStr("dependency_status", 1);         //dependency_status   C(1)
        defineStr("cert_veteran_affairs", 1);            //cert_veteran_affairs C(1)
        defineStr("cert_national_guard", 1);             //cert_national_guard C(1)
        defineStr("elig_medal_honor", 1);                //elig_medal_honor  C(1)
        defineStr("elig_sept_11", 1);                    //elig_sept_11   C(1)         
        defineStr("elig_police_fire", 1);                //elig_police_fire   C(1)    
        defineStr("elig_exonerated_crime", 1);           //elig_exonerated_crime  C(1)
        defineStr("elig_covid_death", 1);                //elig_covid_death  C(1)   
        defineStr("tanf_calworks", 1);                   //tanf_calworks       C(1)
        defineStr("ssi_ssp", 1);                         //ssi_ssp      C(1)
        defineStr("general_assistance", 1);              //general_assistance      C(1)
        defineStr("parents_assistance", 1);              //parents_assistance      C(1) 
        define("dep_number_household", intTypeInfo());            //dep_number_household    I1    
        define("ind_number_household", intTypeInfo());            //ind_number_household N(3,0)
        define("dep_gross_income", intTypeInfo());        //dep_gross_income N(11,2)
        define("ind_gross_income", intTypeInfo());        //ind_gross_income N(11,2)
        define("dep_other_income", intTypeInfo());        //dep_other_income N(11,2)
        define("ind_other_income", intTypeInfo());        //ind_other_income N(11,2)
        define("dep_total_income", intTypeInfo());        //dep_total_income N(11,2)
        define("ind_total_income", intTypeInfo());        //ind_total_income N(11,2)
        define("elig_method_a", booleanTypeInfo());       //elig_method_a I1        
        define("elig_method_b", booleanTypeInfo());       //elig_method_b I1   
        define("elig_method_d", booleanTypeInfo());       //elig_method_d I1   
        defineStr("elig_bogfw", 1);                      //elig_bogfw C(1)        

        // BoGE-Signature
        define("confirmation_parent_guardian", booleanTypeInfo());       //confirmation_parent_guardian C(1)
        defineStr("parent_guardian_name", 60);           //parent_guardian_name C(60)
        define("ack_fin_aid", booleanTypeInfo());                //ack_fin_aid C(1)
        define("confirmation_applicant", booleanTypeInfo());             //confirmation_applicant C(1)
        defineStr("last_page", 25);                      //last_page C(25)

        defineStr("ssn_last4", 4);                       //ssn_last4 C(4)
        defineStr("ip_address", 15);                     //ip_address C(15)

        defineStr("campaign1", 255);
        defineStr("campaign2", 255);
        defineStr("campaign3", 255);

        define("tstmp_submit", dateTypeInfo());                  //tstmp_submit T
        define("tstmp_create", dateTypeInfo());                  //tstmp_create T
        define("tstmp_update", dateTypeInfo());                  //tstmp_update T
        define("tstmp_download", dateTypeInfo());     

      }
    };
  }

  /**
   * Field catalog for the international record. It is built mostly from the intl helpers and ends
   * with the same supplementary question fields as applyFields.
   */
  @Bean
  public Map<String, FieldInfo> intlFields() {
    return new FieldMap() {
      {

        // intl.Main

        define("app_id", longTypeInfo());                           //app_id I(11) UNSIGNED
        defineStr("ccc_id", 8);                          //ccc_id C(8)
        defineStr("status", 1);                          //status C(1)
        defineStr("last_page", 30);                      //last_page C(30)
        defineStr("college_id", 3);                      //college_id C(3)
        defineStr("college_name", 50);                   //college_name C(50)
        defineStr("enroll_term_description", 100);       //enroll_term_description C(100)
        defineStr("enroll_term_code", 50);               //enroll_term_code C(50)
        defineStr("major_description", 100);             //major_description C(100)
        defineStr("major_code", 30);                     //major_code C(30)
        defineStr("cip_code", 6);                        //cip_code C(6)
        defineStr("major_category", 100);                //major_category C(100)
        defineStr("intended_4_year_major", 255);         //intended_4_year_major C(255)
        defineStr("educational_goal", 1);                //educational_goal C(1)
        define("consent", booleanTypeInfo());                    //consent C(1)
        define("authorize_agent_info_release", booleanTypeInfo());        //authorize_agent_info_release C(1)
        defineStr("confirmation", 30);                   //confirmation C(30)
        defineStr("sup_page_code", 30);                  //sup_page_code C(30)
        defineStr("app_lang", 2);                        //app_lang C(2)
        define("esignature", booleanTypeInfo());                 //esignature C(1)

        // intl.Contact
        intlPhone("");
        intlPhone("non_us_");      //(non_us)
        intlPhone("alt_non_us_");    //(alt_non_us)
        defineStr("fax_number_number", 25);              //fax_number_number C(25)
        // Two contact blocks of 18 fields each, under the emergency_contact_ and parent_guardian_
        // prefixes.
        intlContact("emergency_contact_");        //(emergency_*)
        intlContact("parent_guardian_");      //(parent_guardian_*)

        // intl.Address
        intlAddr("current_mailing_");       //(current_mailing_*)
        define("current_mailing_same_as_permanent", booleanTypeInfo()); //current_mailing_same_as_permanent C(1)
        define("current_mailing_address_outside_us", booleanTypeInfo());        //current_mailing_address_outside_us C(1)
        define("non_us_permanent_home_address_same_as_permanent", booleanTypeInfo());        //non_us_permanent_home_address_same_as_permanent C(1)
        intlAddr("non_us_permanent_home_");       //(non_us_permanent_home_*)
        define("no_perm_address_homeless", booleanTypeInfo());           //no_perm_address_homeless C(1)
        define("no_non_usa_perm_address_homeless", booleanTypeInfo());   //no_non_usa_perm_address_homeless C(1)
        define("no_mailing_address_homeless", booleanTypeInfo());        //no_mailing_address_homeless C(1)

        // intl.Personal
        defineStr("gender", 1);                          //gender C(1)
        defineStr("primary_language", 2);                //primary_language C(2)
        defineStr("country_of_birth", 2);                //country_of_birth C(2)
        defineStr("country_of_citizenship", 2);          //country_of_citizenship C(2)

        // intl.Demographics
        define("hispanic", booleanTypeInfo());                   //hispanic C(1)
        defineStr("race_ethnicity", 0);                  //race_ethnicity C
        defineStr("race_group", 0);
        defineStr("race_ethnic_full", 0);

        // intl.School
        defineStr("enroll_status", 1);                   //enroll_status C(1)
        defineStr("highest_edu_level", 1);               //highest_edu_level C(1)
        define("highest_comp_date", dateTypeInfo());            //highest_comp_date I
        defineStr("hs_name", 40);                        //hs_name C(40)
        defineStr("hs_ceeb", 30);                            //hs_ceeb C(30)
        defineStr("hs_cds", 30);                            //hs_cds C(30)
        defineStr("hs_cds_full", 30);                       //hs_cds_full C(30)
        defineStr("hs_lang", 2);                            //hs_lang C(2)
        defineStr("hs_type", 1);                            //hs_type C(1)
        defineStr("hs_edu_level", 1);                       //hs_edu_level C(1)
        // The high school address reuses intlAddr, giving hs_street_1, hs_city, hs_country and the
        // rest. None of these collide with hs_name or the hs_ dates defined around them.
        intlAddr("hs_");                          //intl.PermAddr (hs_*) 
        define("hs_start_date", dateTypeInfo());                   //hs_start_date I
        define("hs_end_date", dateTypeInfo());                     //hs_end_date I
        define("hs_not_listed", booleanTypeInfo());                  //hs_not_listed I(1)
        define("hs_comp_date", dateTypeInfo());                    //hs_comp_date I
        defineStr("hs_diploma_cert", 12);                     //hs_diploma_cert C(12)
        define("hs_diploma_cert_date", dateTypeInfo());            //hs_diploma_cert_date I
        defineStr("higher_lang", 2);                        //higher_lang C(2)
        defineStr("college_edu_level", 12);              //college_edu_level C(12)
        defineStr("higher_lang", 2);                     //higher_lang C(2)
        define("college_comp_date", dateTypeInfo());               //college_comp_date I

        // intl.English
        define("eng_proficiency_prerequisite", booleanTypeInfo());   //eng_proficiency_prerequisite C(1)
        defineStr("eng_proficiency_type", 2);            //eng_proficiency_type C(2)
        define("eng_proficiency_date", dateTypeInfo());            //eng_proficiency_date I
        defineStr("eng_proficiency_other", 30);          //eng_proficiency_other C(30)
        define("eng_proficiency_show_score", booleanTypeInfo());     //eng_proficiency_show_score C(1)
        defineStr("eng_proficiency_score", 6);           //eng_proficiency_score C(6)
        define("eng_months_studied", intTypeInfo());
        defineStr("eng_proficiency_score", 6);           //eng_proficiency_score C(6)
        define("eng_months_studied", intTypeInfo());

        // intl.GeneralInformation
        define("college_count", intTypeInfo());                   //college_count I(11)
        defineStr("coenroll_confirm", 1);                //coenroll_confirm C(1)
        define("college_expelled_summary", booleanTypeInfo());      //college_expelled_summary C(1)
        define("term_start_date", dateTypeInfo());                 //term_start_date I
        define("term_end_date", dateTypeInfo());                   //term_end_date I

        // intl.Name
        defineStr("firstname", 50);                      //firstname C(50)
        defineStr("middlename", 50);                     //middlename C(50)
        defineStr("lastname", 50);                       //lastname C(50)
        defineStr("suffix", 3);                          //suffix C(3)
        defineStr("otherfirstname", 50);                 //otherfirstname C(50)
        defineStr("othermiddlename", 50);                //othermiddlename C(50)
        defineStr("otherlastname", 50);                  //otherlastname C(50)
        define("preferred_name", booleanTypeInfo());             //preferred_name C(1)
        defineStr("preferred_firstname", 50);            //preferred_firstname C(50)
        defineStr("preferred_middlename", 50);           //preferred_middlename C(50)
        defineStr("preferred_lastname", 50);             //preferred_lastname C(50)

        // intl.Demographics
        define("birthdate", dateTypeInfo());                   //birthdate D

        // intl.SSNDetails
        defineStr("salt", 0);                            //salt C
        defineStr("ssn", 0);                             //ssn C(XXX)
        defineStr("ssn_type", 1);                        //ssn_type C(1)
        defineStr("ssn_last4", 4);                       //ssn_last4 C(4)
        define("ssn_exception", booleanTypeInfo());              //ssn_exception C(1)
        define("ssn_no", booleanTypeInfo());                     //ssn_no C(1)
        define("cryptokeyid", intTypeInfo());             //cryptokeyid I

        // intl.Contact
        defineStr("email", 254);                         //email C(254)
        // Unlike the unprefixed and non_us_ phones, the main_ and second_ numbers carry the
        // domestic formatter and keep the 25-character length.
        intlPhone("main_", domesticPhoneNumberFormatter());    //intl.Phone  (main_)
        intlPhone("second_", domesticPhoneNumberFormatter());       //intl.Phone  (second_)

        // intl.PermAddr
        intlAddr("perm_addr_");

        // intl.Colleges & Professional Experience
        for (int i = 1; i <= 4; i++) {
          intlCollege(i);   //intl.College (col1__)
        }

        // intl.Passport
        defineStr("passport_country_of_issuance", 2);    //passport_country_of_issuance C(2)
        define("passport_not_yet", booleanTypeInfo());           //passport_not_yet C(1)
        defineStr("passport_number", 20);                //passport_number C(20)
        define("passport_expiration_date", dateTypeInfo());        //passport_expiration_date D

        // intl.Visa
        defineStr("visa_type", 4);                       //visa_type C
        define("no_visa", booleanTypeInfo());              //no_visa C(1)
        define("issue_date", dateTypeInfo());              //issue_date D(XXX)
        define("expiration_date", dateTypeInfo());         //expiration_date D(XXX)

        // intl.ResidencyAdmissions
        defineStr("citizenship_status", 1);              //citizenship_status C(1)
        defineStr("i94_admission_number", 32);           //i94_admission_number C(32)
        define("i94_expiration_date", dateTypeInfo());           //i94_expiration_date I
        define("no_i94_expiration_date", booleanTypeInfo());     //no_i94_expiration_date C(1)
        define("number_of_dependents", intTypeInfo());           //number_of_dependents I(11)
        define("presently_studying_in_us", booleanTypeInfo());   //presently_studying_in_us C(1)
        defineStr("sevis_id_number", 11);                //sevis_id_number C(11)
        defineStr("i20_issuing_school_name", 20);        //i20_issuing_school_name C(20)
        define("i20_expiration_date", dateTypeInfo());             //i20_expiration_date D(XXX)
        define("number_of_practical_training", intTypeInfo());   //number_of_practical_training I(11)

        // intl.PriorUSExperience
        for (int i = 1; i <= 4; i++) {
          intlPt(i);    //intl.PT  (pt1__)
        }

        // intl.Dependents
        for (int i = 1; i <= 10; i++) {
          intlDependent(i);
        }

        defineStr("company", 50);                        //company C(50)
        defineStr("contact", 50);                        //contact C(50)
        defineStr("agent_phone_number", 25);             //phone_number C(25)
        defineStr("agent_phone_ext", 4);                 //phone_ext C(4)
        defineStr("agentEmail", 254);                    //email C(254)

        defineStr("ip_address", 15);                          //ip_address C(15)
        defineStr("campaign1", 255);                          //campaign C(255)
        defineStr("campaign2", 255);                          //campaign C(255)
        defineStr("campaign3", 255);                          //campaign C(255)

        // A further address block with no prefix, defining non_us_address, street_1, city, state,
        // zip_code, country and the other intlAddr names as they stand.
        intlAddr("");                   //intl.Address
        define("tstmp_create", dateTypeInfo());                    //tstmp_create T
        define("tstmp_update", dateTypeInfo());                    //tstmp_update T
        define("tstmp_submit", dateTypeInfo());                    //tstmp_submit T
        define("tstmp_download", dateTypeInfo());     




        // The same supplementary question expansion as in applyFields, so both maps hold the same
        // supp_ field names, converters and flags.
        for (AppQuestionType type : AppQuestionType.values()) {
          TypeInfo<?> typeInfo;
          switch (type) {
            case check:
            case yesno:
              typeInfo = booleanTypeInfo();
              break;
            case country:
            case menu:
            case state:
            case text:
            case phonenumber:
            case secret:
              typeInfo = stringTypeInfo();
              break;
            case date:
              typeInfo = dateTypeInfo();
              break;
            default:
              throw new IllegalArgumentException("Unable to map question type to type info: " + type);
          }
          for (int i = 1; i <= type.getLimit(); i++) {
            String name = "supp_" + type.name() + "_" + (i < 10 ? "0" : "") + i;

            boolean encrypted = type == AppQuestionType.secret;
            FieldInfo fi = new FieldInfo(name, typeInfo, 0, true, encrypted);

            add(fi);
          }
        }
        // Matches the supp_crypto_key_id field added to applyFields.
        add(new FieldInfo("supp_crypto_key_id", intTypeInfo(), 0, true, false));
      }
    };
  }

  // testing

  public static void main(String[] args) throws Exception {
    // Runs outside Spring because the configuration is built with new. Every converter and
    // formatter method call inside the maps therefore creates its own instance rather than
    // returning a shared bean.
    FieldInfoConfiguration config = new FieldInfoConfiguration();
    // Writes apply.csv, bog.csv and intl.csv to the current working directory, replacing any files
    // of those names.
    exportFieldInfo("apply", config.applyFields());
    exportFieldInfo("bog", config.bogFields());
    exportFieldInfo("intl", config.intlFields());
  }

  /**
   * Dumps one field map as comma-and-space separated text: a header, then one row per entry with
   * the name, the simple name of the converter's getType() and the length, for example "ccc_id,
   * String, 8". Rows follow HashMap iteration order, not definition order.
   */
  private static void exportFieldInfo(String name, Map<String, FieldInfo> fieldMap) throws Exception {
    FileOutputStream out = null;

    try {
      out = new FileOutputStream(name + ".csv");
      // getBytes uses the platform default charset, for both the header and the rows.
      out.write("field, type, length\n".getBytes());
      // All rows are built in memory and written in a single call after the loop.
      StringBuffer buffer = new StringBuffer();
      for (Map.Entry<String, FieldInfo> entry : fieldMap.entrySet()) {
        buffer.append(entry.getKey());
        buffer.append(", ");
        buffer.append(entry.getValue().getTypeInfo().getType().getSimpleName());
        buffer.append(", ");
        buffer.append(entry.getValue().getLength());
        buffer.append('\n');
      }
      out.write(buffer.toString().getBytes());
    }
    finally {
      // The stream is closed even when a write fails. out stays null only if opening the file
      // threw, and then there is nothing to close.
      if (out != null) {
        out.close();
      }
    }
  }

}
