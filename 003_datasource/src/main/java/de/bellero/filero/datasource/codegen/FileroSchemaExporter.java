package de.bellero.filero.datasource.codegen;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.util.ArgChecks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * An exporter for FILERO schema files which creates a Java source file for each exported class.
 * 
 */
public class FileroSchemaExporter {

   /**
    * The logger for this class.
    */
   private static final Logger logger = Logger.getLogger(FileroSchemaExporter.class.getName());
   
   private FileroDataSource dataSource;
   /**
    * Class name patterns (regex) for determining the classes to be considered for exporting.
    */
   private List<String> classNamePatterns;
   /**
    * Specifies the classes for which numeric constants are written for the records of the class.
    * <p>
    * The map consists of the class name (key) and the name of the attribute (value) which should be used as label for the constant's value. 
    */
   private Map<String, String> enumMappings = new HashMap<>();
   /**
    * The name patterns for the archives to be exported.
    */
   private List<String> archiveNamePatterns;
   
   private File targetDir;
   private String javaPackageName;
   private boolean includeTimestamp;
   
   private String javaClassNamePrefix = "F";
   private String javaClassNameSuffix = "_";
   /**
    * The locale to be used for choosing the attribute values of enum attributes which are usually available in multiple languages.
    */
   private String enumAttributeLocale = "de";
   
   private String enumElementPrefix = "__";
   private String enumElementSuffix = "";

   public FileroSchemaExporter() {
   }

   /**
    * Convenience constructor that initializes essential properties of a {@link FileroSchemaExporter} object.
    * 
    *
    * @param dataSource
    *           see {@link #setDataSource(FileroDataSource)}
    * @param targetDir
    *           see {@link #setTargetDir(File)}
    * @param javaPackageName
    *           see {@link #setJavaPackageName(String)}
    * @param classNamePatterns
    *           see {@link #setClassNamePatterns(String...)}
    */
   public FileroSchemaExporter(FileroDataSource dataSource, File targetDir, String javaPackageName, String... classNamePatterns) {
      setDataSource(dataSource);
      setTargetDir(targetDir);
      setJavaPackageName(javaPackageName);
      setClassNamePatterns(classNamePatterns);
   }

   /**
    * Convenience constructor that initializes essential properties of a {@link FileroSchemaExporter} object.
    * 
    *
    * @param dataSource
    *           see {@link #setDataSource(FileroDataSource)}
    * @param targetDir
    *           see {@link #setTargetDir(File)}
    * @param javaPackageName
    *           see {@link #setJavaPackageName(String)}
    * @param classNamePatterns
    *           see {@link #setClassNamePatterns(List)}
    */
   public FileroSchemaExporter(FileroDataSource dataSource, File targetDir, String javaPackageName, List<String> classNamePatterns) {
      setDataSource(dataSource);
      setTargetDir(targetDir);
      setJavaPackageName(javaPackageName);
      setClassNamePatterns(classNamePatterns);
   }

   /**
    * Specifies the data source to be used for exporting the schemas.
    *
    * @param dataSource
    *           the data source to be used for exporting the schemas
    *
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setDataSource(FileroDataSource dataSource) {
      this.dataSource = dataSource;
      return this;
   }

   /**
    * Specifies the name patterns for the classes to be considered for the export.
    * <p>
    * If class name patterns are specified, then only those classes for which at least one pattern matches are exported.
    *
    * @param classNamePatterns
    *           the class name patterns for the classes to be exported, must not be or contain <code>null</code>, can be empty
    *
    * @return this {@link FileroSchemaExporter} instance
    * @throws NullPointerException
    *            if one or several of the specified class name patterns are <code>null</code>
    */
   public FileroSchemaExporter setClassNamePatterns(String... classNamePatterns) {
      ArgChecks.noNulls(classNamePatterns, "classNamePatterns");
      this.classNamePatterns = new ArrayList<>(Arrays.asList(classNamePatterns));
      return this;
   }

   /**
    * Specifies the name patterns for the classes to be considered for the export.
    * <p>
    * If class name patterns are specified, then only those classes for which at least one pattern matches are exported.
    *
    * @param classNamePatterns
    *           the class name patterns for the classes to be exported, must not be or contain <code>null</code>, can be empty
    *
    * @return this {@link FileroSchemaExporter} instance
    * @throws NullPointerException
    *            if one or several of the specified class name patterns are <code>null</code>
    */
   public FileroSchemaExporter setClassNamePatterns(List<String> classNamePatterns) {
      ArgChecks.noNulls(classNamePatterns, "classNamePatterns");
      this.classNamePatterns = new ArrayList<>(classNamePatterns);
      return this;
   }

   /**
    * Specifies the attributes to be used as labels for enum classes.
    *
    * @param enumMappings
    *           the entries for the mapping where the key is the class name and the value the attribute name which specifies the label for the given class,
    *           can be <code>null</code> to remove all enum mappings
    *
    * @return this {@link FileroSchemaExporter} instance
    * @throws NullPointerException
    *            if the keys of the specified map are <code>null</code>
    */
   public FileroSchemaExporter setEnumMappings(Map<String, String> enumMappings) {
      if (enumMappings == null) {
         this.enumMappings.clear();
      }
      else {
         ArgChecks.noNulls(enumMappings, "enumMappings");
         this.enumMappings = new HashMap<>(enumMappings);
      }
      return this;
   }

   /**
    * Specifies the attributes to be used as labels for enum classes.
    *
    * @param fileroClassName
    *           the class for which an enum should be generated
    * @param nameAttribute
    *           the name of the attribute to be used as label for the enum constants, can set to <code>null</code> to use the record identifier instead
    *
    * @return this {@link FileroSchemaExporter} instance
    * @throws NullPointerException
    *            if the specified class name is <code>null</code>
    */
   public FileroSchemaExporter addEnumMapping(String fileroClassName, String nameAttribute) {
      ArgChecks.notNull(fileroClassName, "fileroClassName");
      enumMappings.put(fileroClassName, nameAttribute);
      return this;
   }

   /**
    * Specifies the name patterns for the archives to be exported.
    * <p>
    * If archive name patterns are specified, then only those archives for which at least one pattern matches are exported. If no archive name patterns are
    * specified, then no archive structure are exported.
    *
    * @param archiveNamePatterns
    *           the archive name patterns for the archives to be exported, must not be or contain <code>null</code>, can be empty to not export the
    *           archive structure at all, use a single '*' to export the complete archive structure
    *
    * @return this {@link FileroSchemaExporter} instance
    * @throws NullPointerException
    *            if one or several of the specified archive name patterns are <code>null</code>
    */
   public FileroSchemaExporter setArchiveNamePatterns(String... archiveNamePatterns) {
      ArgChecks.noNulls(archiveNamePatterns, "archiveNamePatterns");
      this.archiveNamePatterns = new ArrayList<>(Arrays.asList(archiveNamePatterns));
      return this;
   }

   /**
    * Specifies the name patterns for the archives to be exported.
    * <p>
    * If archive name patterns are specified, then only those archives for which at least one pattern matches are exported. If no archive name patterns are
    * specified, then no archive structure are exported.
    *
    * @param archiveNamePatterns
    *           the archive name patterns for the archives to be exported, must not be or contain <code>null</code>, can be empty to not export the
    *           archive structure at all, use a single '*' to export the complete archive structure
    *
    * @return this {@link FileroSchemaExporter} instance
    * @throws NullPointerException
    *            if one or several of the specified archive name patterns are <code>null</code>
    */
   public FileroSchemaExporter setArchiveNamePatterns(List<String> archiveNamePatterns) {
      ArgChecks.noNulls(archiveNamePatterns, "archiveNamePatterns");
      this.archiveNamePatterns = new ArrayList<>(archiveNamePatterns);
      return this;
   }

   /**
    * Specifies the target directory in which the Java source files are created.
    * 
    * @param targetDir the base directory for the Java source files, must not be <code>null</code>
    * 
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setTargetDir(File targetDir) {
      this.targetDir = targetDir;
      return this;
   }

   /**
    * Specifies the name of the Java package to be used for the generated source files.
    * 
    * @param javaPackageName the name of the Java package to be used for the generated source files, must not be <code>null</code>
    * 
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setJavaPackageName(String javaPackageName) {
      this.javaPackageName = javaPackageName;
      return this;
   }

   /**
    * Defines whether the timestamp of the export shall be stored in the source files.
    *
    * @param includeTimestamp
    *           whether to export timestamps in the source files
    */
   public void setIncludeTimestamp(boolean includeTimestamp) {
      this.includeTimestamp = includeTimestamp;
   }
   
   /**
    * Specifies the prefix for all the generated class names.
    *
    * @param javaClassNamePrefix
    *           the prefix for all the generated class names, use an empty string or <code>null</code> to have no prefix, defaults to an upper case
    *           "F" (for FILERO)
    *
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setJavaClassNamePrefix(String javaClassNamePrefix) {
      this.javaClassNamePrefix = javaClassNamePrefix;
      return this;
   }
   
   /**
    * Specifies the suffix for all generated class names.
    *
    * @param javaClassNameSuffix
    *           the suffix for all the generated class names, use an empty string or <code>null</code> to have no suffix, defaults to an underscore
    *           ("_")
    *
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setJavaClassNameSuffix(String javaClassNameSuffix) {
      this.javaClassNameSuffix = javaClassNameSuffix;
      return this;
   }
   
   /**
    * Specifies the locale to be used for choosing the attribute values for enum classes.
    *
    * @param enumAttributeLocale
    *           the locale to be used for choosing the attribute values for enum classes, must not be <code>null</code>, use a string returned by
    *           {@link Locale#getLanguage()} to have a reasonable fallback, defaults to German ("de")
    *
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setEnumAttributeLocale(String enumAttributeLocale) {
      this.enumAttributeLocale = enumAttributeLocale;
      return this;
   }
   
   /**
    * Specifies the prefix for all generated enum elements.
    *
    * @param enumElementPrefix
    *           the prefix for all generated enum elements, use an empty string to have no prefix, defaults to "__" (two underscores)
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setEnumElementPrefix(String enumElementPrefix) {
      this.enumElementPrefix = enumElementPrefix;
      return this;
   }
   
   /**
    * Specifies the suffix for all generated enum elements.
    *
    * @param enumElementSuffix
    *           the suffix for all generated enum elements, use an empty string to have no suffix, defaults to an empty string (no suffix)
    * @return this {@link FileroSchemaExporter} instance
    */
   public FileroSchemaExporter setEnumElementSuffix(String enumElementSuffix) {
      this.enumElementSuffix = enumElementSuffix;
      return this;
   }
   
   /**
    * Starts the actual schema export based on the current settings.
    *
    * @throws IllegalStateException
    *            if no FILERO data source, no target directory, no class name patterns or no package name have been defined
    * @throws FileroException
    *            if the FILERO schema cannot be exported, e.g. because the source files cannot be created
    */
   public void exportSchema() throws FileroException {
      if (dataSource == null) {
         throw new IllegalStateException("a FILERO data source must be specified");
      }
      if (targetDir == null) {
         throw new IllegalStateException("the target directory must be specified");
      }
      if (classNamePatterns == null || classNamePatterns.isEmpty()) {
         throw new IllegalStateException("at least one class name pattern must be specified; use * to export all classes");
      }
      if (logger.isLoggable(Level.INFO)) {
         logger.info(String.format("Applied class name patterns: %s", classNamePatterns));
      }
      List<Pattern> classPatterns = new ArrayList<>();
      for (String classNamePattern : classNamePatterns){
         classNamePattern = "^" + classNamePattern.replace("*", ".*") + "$";
         classPatterns.add(Pattern.compile(classNamePattern));
      }
      
      if (logger.isLoggable(Level.INFO)) {
         if (archiveNamePatterns != null && !archiveNamePatterns.isEmpty()) {
            logger.info(String.format("Applied archive name patterns: %s", archiveNamePatterns));
         }
         else {
            logger.info("No archive name patterns specified. Not exporting archive structure. Use * to export all archives.");
         }
      }
      if (javaPackageName == null) {
         throw new IllegalStateException("the package name must be specified");
      }
      if (javaClassNamePrefix == null) {
         javaClassNamePrefix = "";
      }
      if (javaClassNameSuffix == null) {
         javaClassNameSuffix = "";
      }
      if (enumElementPrefix == null) {
         enumElementPrefix = "";
      }
      if (enumElementSuffix == null) {
         enumElementSuffix = "";
      }

      File packageDir = new File(targetDir, javaPackageName.replace(".", "/"));
      if (!packageDir.mkdirs() && !packageDir.isDirectory()) {
         throw new FileroException("failed to create directory at " + packageDir);
      }
      packageDir.mkdirs();

      Map<String, String> createdClasses = new LinkedHashMap<>();

      try (FileroConnection con = dataSource.getConnection()) {
         FileroCatalog fileroCatalog = con.getCatalog();
         for (FileroClass fileroClass : fileroCatalog.getClasses()) {
            boolean exportClass = true;
            if (classNamePatterns != null) {
               exportClass = false;
               for (Pattern p : classPatterns) {
                  if (p.matcher(fileroClass.getName()).matches()) {
                     exportClass = true;
                     break;
                  }
               }
            }

            if (exportClass) {
               String javaClassName = getSchemaClassName(fileroClass.getName());
               createdClasses.put(fileroClass.getName(), javaClassName);

               // generate simple Java class for the FILERO class and its attributes
               File file = new File(packageDir, javaClassName + ".java");
               try (OutputStream outStream = new FileOutputStream(file)) {
                  try (Writer out = new OutputStreamWriter(outStream, Charset.forName("UTF-8"))) {
                     out.write("package ");
                     out.write(javaPackageName);
                     out.write(";\n\n");
                     out.write("import static ");
                     out.write(FileroSchema.class.getName());
                     out.write(".*;\n");
                     out.write("import javax.annotation.Generated;\n");
                     out.write("\n");
                     out.write("@Generated(value=\"");
                     out.write(getClass().getName());
                     out.write("\"");
                     if (includeTimestamp) {
                        out.write(", date=\"");
                        out.write(Instant.now()
                           .toString());
                        out.write("\"");
                     }
                     out.write(")\n");
                     out.write("public final class ");
                     out.write(javaClassName);
                     out.write(" extends ");
                     out.write(FileroSchema.class.getName());
                     out.write(".Class\n");
                     out.write("{\n");
                     out.write("\n");
                     out.write("   public static final ");
                     out.write(javaClassName);
                     out.write(" CLASS = new ");
                     out.write(javaClassName);
                     out.write("();\n");
                     out.write("\n");
                     for (FileroClass.Attribute<?> attribute : fileroClass.getAttributes()) {
                        boolean isReference = attribute.getType().equals(FileroDataType.REFERENCE);
                        String attributeJavaType;
                        if (attribute.isMultivalued()) {
                           if (isReference) {
                              attributeJavaType = FileroSchema.MultivaluedReferenceAttribute.class.getSimpleName();
                           }
                           else {
                              attributeJavaType = FileroSchema.MultivaluedAttribute.class.getSimpleName();
                           }
                        }
                        else {
                           if (isReference) {
                              attributeJavaType = FileroSchema.SinglevaluedReferenceAttribute.class.getSimpleName();
                           }
                           else {
                              attributeJavaType = FileroSchema.SinglevaluedAttribute.class.getSimpleName();
                           }
                        }
                        out.write("   public static final ");
                        out.write(attributeJavaType);
                        out.write("<");
                        if (isReference) {
                           out.write(getSchemaClassName(((FileroClass.ReferenceAttribute) attribute).getReferencedClassName()));
                        }
                        else {
                           out.write(attribute.getType().javaType().getName());
                        }
                        out.write("> ");
                        out.write(attribute.getName());
                        out.write(" = new ");
                        out.write(attributeJavaType);
                        out.write("<");
                        if (isReference) {
                           out.write(getSchemaClassName(((FileroClass.ReferenceAttribute) attribute).getReferencedClassName()));
                        }
                        else {
                           out.write(attribute.getType().javaType().getName());
                        }
                        out.write(">(CLASS, \"");
                        out.write(attribute.getName());
                        out.write("\", ");
                        out.write(attribute.getType().getClass().getName());
                        out.write(".");
                        out.write(attribute.getType().name());
                        if (isReference) {
                           out.write(", ");
                           out.write(getSchemaClassName(((FileroClass.ReferenceAttribute) attribute).getReferencedClassName()));
                           out.write(".CLASS");
                        }
                        out.write(");\n");
                     }
                     out.write("\n");
                     out.write("\n");
                     out.write("   private ");
                     out.write(javaClassName);
                     out.write("() {\n");
                     out.write("      super(\"");
                     out.write(fileroClass.getName());
                     out.write("\");\n");
                     out.write("   }\n");
                     out.write("\n");
                     out.write("   @Override\n");
                     out.write("   public AbstractAttribute<?>[] attributes() {\n");
                     out.write("      return new AbstractAttribute<?>[] { ");
                     boolean first = true;
                     for (FileroClass.Attribute<?> attribute : fileroClass.getAttributes()) {
                        if (first) {
                           first = false;
                        }
                        else {
                           out.write(", ");
                        }
                        out.write(attribute.getName());
                     }
                     out.write(" };\n");
                     out.write("   }\n");

                     // create Long constants for integer enum attributes
                     for (FileroClass.Attribute<?> attribute : fileroClass.getAttributes()) {
                        if (FileroDataType.INTEGER.equals(attribute.getType())) {
                           FileroClass.IntegerAttribute integerAttribute = (FileroClass.IntegerAttribute) attribute;
                           if (integerAttribute.isEnum()) {
                              out.write("\n");
                              out.write("\n");
                              SortedMap<Long, String> enumEntries = new TreeMap<>(integerAttribute.getEnumValues(Locale.forLanguageTag(enumAttributeLocale)));
                              for (Map.Entry<Long, String> entry : enumEntries.entrySet()) {
                                 Long value = entry.getKey();
                                 String label = entry.getValue();
                                 StringBuilder fieldName = new StringBuilder();
                                 fieldName.append("_");
                                 fieldName.append(attribute.getName());
                                 fieldName.append("_");
                                 fieldName.append(value.toString());
                                 fieldName.append("_");
                                 fieldName.append(label);
                                 sanitizeFieldName(fieldName);
                                 out.write("   public static final long ");
                                 out.write(fieldName.toString());
                                 out.write(" = ");
                                 out.write(value.toString());
                                 out.write("L;\n");
                              }
                           }
                        }
                     }

                     // create enum constants for records
                     String fileroClassName = fileroClass.getName();
                     if (enumMappings != null && enumMappings.containsKey(fileroClassName)) {
                        String attributeName = enumMappings.get(fileroClassName);
                        out.write("\n");
                        out.write("\n");
                        for (FileroRecord record : con.findAll(fileroClassName + "()")) {
                           StringBuilder fieldName;
                           if (attributeName == null || attributeName.isEmpty()) {
                              // use the record identifier as field name
                              fieldName = new StringBuilder(record.getIdentifier());
                           }
                           else {
                              // use the value of the specified attribute as field name
                              FileroRecord.Attribute attribute = record.getAttribute(attributeName);
                              if (attribute == null) {
                                 String msg = "The FILERO class '%s' does not have an attribute '%s'.";
                                 msg = String.format(msg, fileroClassName, attributeName);
                                 throw new FileroException(msg);
                              }

                              fieldName = new StringBuilder(attribute.getValue().toString());
                           }
                           fieldName.insert(0, enumElementPrefix);
                           sanitizeFieldName(fieldName);
                           out.write("   public static final long ");
                           out.write(fieldName.toString());
                           out.write(enumElementSuffix);
                           out.write(" = ");
                           out.write(Long.toString(record.getId()));
                           out.write("L;\n");
                        }
                     }

                     out.write("\n");
                     out.write("}\n");
                     out.flush();
                  }
               }
               catch (IOException ex) {
                  throw new FileroException("failed to create file at " + file, ex);
               }

               if (logger.isLoggable(Level.INFO)) {
                  logger.info(String.format("Exporting class schema for %s", fileroClass.getName()));
               }
            }
         }

         // export archive names
         if (archiveNamePatterns != null && !archiveNamePatterns.isEmpty()) {
            List<Pattern> archivePatterns = new ArrayList<>();
            for (String archiveNamePattern : archiveNamePatterns){
               archiveNamePattern = "^" + archiveNamePattern.replace("*", ".*") + "$";
               archivePatterns.add(Pattern.compile(archiveNamePattern));
            }

            // generate Java classes for the archives
            File file = new File(packageDir, "FArchives.java");
            try (OutputStream outStream = new FileOutputStream(file)) {
               try (Writer out = new OutputStreamWriter(outStream, Charset.forName("UTF-8"))) {
                  out.write("package ");
                  out.write(javaPackageName);
                  out.write(";\n\n");
                  out.write("import static ");
                  out.write(FileroSchema.class.getName());
                  out.write(".*;\n");
                  out.write("import javax.annotation.Generated;\n");
                  out.write("\n");
                  out.write("@Generated(value=\"");
                  out.write(getClass().getName());
                  out.write("\"");
                  if (includeTimestamp) {
                     out.write(", date=\"");
                     out.write(Instant.now()
                        .toString());
                     out.write("\"");
                  }
                  out.write(")\n");
                  out.write("public final class FArchives\n");
                  out.write("{\n");
                  out.write("\n");

                  Deque<FileroArchiveNode> queue = new ArrayDeque<>();
                  for (FileroArchiveNode archive : fileroCatalog.getArchives()) {
                     boolean exportArchiveNode = true;
                     if (!archivePatterns.isEmpty()) {
                        exportArchiveNode = false;
                        for (Pattern p : archivePatterns) {
                           if (p.matcher(archive.getName()).matches()) {
                              exportArchiveNode = true;
                              break;
                           }
                        }
                     }

                     if (exportArchiveNode) {
                        if (logger.isLoggable(Level.INFO)) {
                           logger.info(String.format("Exporting archive structure for '%s'", archive.getName()));
                        }

                        queue.addLast(archive);

                        out.write("  public static final ArchiveNode");
                        out.write(Long.toString(archive.getId()));
                        out.write(" ");
                        out.write(sanitizeArchiveNodeName(archive.getName()));
                        out.write(" = new ArchiveNode");
                        out.write(Long.toString(archive.getId()));
                        out.write("();\n");
                     }
                  }

                  out.write("\n");

                  if (queue.isEmpty()) {
                     logger.info("No matching archives to export!");
                  }

                  while (!queue.isEmpty()) {
                     FileroArchiveNode archiveNode = queue.removeFirst();

                     out.write(String.format("  public static final class ArchiveNode%s extends ArchiveNode", archiveNode.getId()));
                     out.write("\n");
                     out.write("  {\n");
                     out.write(String.format("    public ArchiveNode%s() {", archiveNode.getId()));
                     out.write("\n");
                     out.write(String.format("      super(\"%s\", %s, \"%s\");", archiveNode.getName(), archiveNode.getId(), archiveNode.getArchiveNodePath()));
                     out.write("\n");
                     out.write("    }\n");

                     for (Long childId : archiveNode.getChildNodeIds()) {
                        FileroArchiveNode childNode = fileroCatalog.getArchiveNode(childId);
                        out.write("    public final ArchiveNode");
                        out.write(Long.toString(childNode.getId()));
                        out.write(" ");
                        out.write(sanitizeArchiveNodeName(childNode.getName()));
                        out.write(" = new ArchiveNode");
                        out.write(Long.toString(childNode.getId()));
                        out.write("();\n");

                        queue.addLast(childNode);
                     }
                     out.write("  }\n");
                     out.write("\n");
                  }

                  out.write("}\n");
                  out.flush();
               }
            }
            catch (IOException ex) {
               throw new FileroException("failed to create file at " + file, ex);
            }
         }
      } // end try-with-resources

      if (createdClasses.isEmpty() && logger.isLoggable(Level.WARNING)) {
         logger.warning("No class schemas have been exported!");
      }
   }

   private void sanitizeFieldName(StringBuilder fieldName) {
      /*
       * Replace all characters that are illegal Java identifier parts in order to avoid compile problems.
       */
      for (int i = 0; i < fieldName.length(); ++i) {
         char c = fieldName.charAt(i);
         if (i == 0) {
            if (!Character.isJavaIdentifierStart(c)) {
               fieldName.setCharAt(i, '_');
            }
         }
         else {
            if (!Character.isJavaIdentifierPart(c)) {
               fieldName.setCharAt(i, '_');
            }
         }
      }
   }

   private String sanitizeArchiveNodeName(String archiveNodeName) {
      /*
       * Replace all characters that are illegal Java identifier parts in order to avoid compile problems.
       *
       * Beginnings of names that would start with an illegal or empty identifier start character are fixed.
       *
       * Continuous sequences of characters after an empty identifier start character and illegal identifier characters are removed.
       */
      StringBuilder sb = new StringBuilder(archiveNodeName);
      boolean lastCharFixed = false;

      for (int i = 0; i < sb.length(); ++i) {
         char c = sb.charAt(i);
         if (i == 0) {
            if (!Character.isJavaIdentifierStart(sb.charAt(i))) {
               if (lastCharFixed) {
                  sb.deleteCharAt(i);
                  --i;
               } else {

                  if (Character.isJavaIdentifierPart(sb.charAt(i))) {
                     sb.insert(i, "_");
                  } else {
                     sb.setCharAt(i, '_');
                  }
                  lastCharFixed = true;
               }

            } else {
               lastCharFixed = false;
            }

         }
         else {
            if (!Character.isJavaIdentifierPart(c)) {
               if (lastCharFixed) {
                  sb.deleteCharAt(i);
                  --i;
               } else {
                  sb.setCharAt(i, '_');
                  lastCharFixed = true;
               }
            } else {
               lastCharFixed = false;
            }
         }
      }

      return sb.toString();
   }

   private String getSchemaClassName(String fileroClassName) {
      if (fileroClassName == null) {
         return FileroSchema.AnyClass.class.getSimpleName();
      }
      return javaClassNamePrefix + fileroClassName + javaClassNameSuffix;
   }
}
