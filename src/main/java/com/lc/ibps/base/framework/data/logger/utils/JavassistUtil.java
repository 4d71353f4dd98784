/*
 * Builds plain data classes at runtime with Javassist and loads them. createDynamicPoClass returns
 * a class that already loads by name, or else makes one in a class pool, stamps it with a Table
 * annotation and hands it, with the caller's data, to a callback that adds the fields. The
 * callback can use createNormalField, createObjectField or createListField. Each adds a private
 * field, runtime-visible annotations and a setter and getter. The object and list variants first
 * build the nested class through the same path and pool. Annotations are built on the target
 * class's constant pool, so reflection sees them once toClass has run.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;

import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.StringMemberValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.util.ClassUtils;

/**
 * 基于javassist包的工具类
 */
public class JavassistUtil {
    private static final Logger logger = LoggerFactory.getLogger(JavassistUtil.class);

    /**
     * 创建动态po class实体
     * 
     * @param parentDynamicPoClass
     *            父类实体
     * @param className
     * @param pairSecondObject
     * @param createFieldAndMethodFunction
     * @param tableName
     * @param tableValue
     * @return 动态创建的class
     * @throws CannotCompileException
     * @throws NotFoundException
     */
    public static Class<?> createDynamicPoClass(CtClass parentDynamicPoClass, String className, Object pairSecondObject, Function<Pair<CtClass, Object>, Boolean> createFieldAndMethodFunction,
            String tableName, String tableValue) throws CannotCompileException, NotFoundException {
        Class<?> clazz = null;
        try {
            // ClassUtils.forName with a null loader uses the default class loader. A name that
            // already loads is returned as it is, so no Table annotation or callback is applied on
            // that path, and a second call with the same name reuses the first class.
            clazz = ClassUtils.forName(className, null);
        } catch (ClassNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Class [{}] cannot found!", className);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Creating class [{}] by javassist.", className);
            }

            // A nested class is made in the pool of the class that will reference it, so that
            // class's field declarations can resolve the new type by name. With no parent, the
            // shared default pool is used.
            ClassPool pool = BeanUtils.isEmpty(parentDynamicPoClass) ? ClassPool.getDefault() : parentDynamicPoClass.getClassPool();
            // Lets field types such as "Date" resolve without their package.
            pool.importPackage("java.util");
            // Adds the class path of this utility's loader to the pool, so types reachable from
            // that loader can be resolved while compiling fields.
            pool.insertClassPath(new ClassClassPath(JavassistUtil.class));
            // getOrNull yields null when the pool has no entry for the name, rather than throwing.
            CtClass dynamicPoClass = pool.getOrNull(className);
            // A pool entry with no declared fields is rebuilt through makeClass. An entry that
            // already has fields is reused as it stands, and the Table annotation and callback are
            // not applied again.
            if (dynamicPoClass == null || BeanUtils.isEmpty(dynamicPoClass.getDeclaredFields())) {
                dynamicPoClass = createDynamicPoClass(className, pool);

                // 添加po类级注解
                Annotation tableAnnotation = createTableAnnotation(dynamicPoClass, tableName, tableValue);
                // The class annotation is added before the callback runs, so the callback works on
                // a class already marked with its table name and value.
                addClassAnnotation(dynamicPoClass, tableAnnotation);

                // 添加po字段属性及对应方法
                Boolean isOk = createFieldAndMethodFunction.apply(Pair.of(dynamicPoClass, pairSecondObject));
                // A false result aborts with a BaseException whose text is formatted with the
                // class name. The partly built CtClass remains in the pool. A null result fails on
                // unboxing with a NullPointerException.
                if (!isOk) {
                    throw new BaseException(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getCode(), String.format(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getText(), className), className);
                }
            }

            // A CtClass is frozen once toClass or writeFile has run on it. Defrosting lets this
            // call turn the pool entry into a class again instead of failing on a frozen class.
            if (dynamicPoClass.isFrozen()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Class [{}] is frozen class, defrost it now.", className);
                }
                dynamicPoClass.defrost();
            }
            // toClass defines the bytecode as a loaded class and freezes the CtClass, which is why
            // the frozen check above is needed on later calls.
            clazz = dynamicPoClass.toClass();
        }
        // On a normal return this is either the class found by name or the one just defined, so it
        // is not null.
        return clazz;
    }

    /**
     * 创建动态po类实体
     * 
     * @param className
     * @param pool
     *            类池
     * @return 动态实体
     * @throws CannotCompileException
     */
    private static CtClass createDynamicPoClass(String className, ClassPool pool) throws CannotCompileException {
        // makeClass creates an empty public class extending Object. It replaces any entry of the
        // same name in the pool, which is how an empty entry gets rebuilt.
        CtClass dynamicPoClass = pool.makeClass(className);
        return dynamicPoClass;
    }

    /**
     * 根据名称和类型创建基本类型字段。
     * 
     * <pre>
     * 如：private String key; private Short age; ...
     * </pre>
     * 
     * @param dynamicPoClass
     * @param fieldType
     * @param fieldName
     * @param swaggerValue
     *            swagger注释
     * @throws CannotCompileException
     */
    public static void createNormalField(CtClass dynamicPoClass, String fieldType, String fieldName, String swaggerValue) throws CannotCompileException {
        // CtField.make compiles this source text, so fieldType must be a name the pool can
        // resolve. A bare "Date" works because java.util was imported into the pool. Example:
        // fieldType "String" and fieldName "id" give "private String id;".
        CtField field = CtField.make("private " + fieldType + " " + fieldName + ";", dynamicPoClass);
        dynamicPoClass.addField(field);
        // 为属性添加注解
        List<Annotation> annotations = new ArrayList<>();
        // Every normal field gets an ApiModelProperty whose value is swaggerValue.
        annotations.add(createSwaggerAnnotation(dynamicPoClass, swaggerValue));
        // 特殊化 如果为时间类型则需增加自定义的格式化注解
        if ("Date".equals(fieldType) || "java.util.Date".equals(fieldType)) {
            // Only these two spellings of the type get the JsonFormat annotation, with a fixed
            // pattern and timezone; other date types get none.
            annotations.add(createJsonFormatAnnotation(dynamicPoClass));
        }
        // The annotations are collected into one list first because each addFieldAnnotation call
        // writes a whole visible-annotations attribute, which would replace one written earlier.
        addFieldAnnotation(dynamicPoClass, field, annotations.toArray(new Annotation[0]));

        // 为字段添加对应的get/set方法
        dynamicPoClass.addMethod(CtNewMethod.setter("set" + DataLogUtil.firstWordsToUpperCase(fieldName), field));
        // CtNewMethod builds public accessors that write and read this field. Their names are
        // "set" or "get" followed by DataLogUtil.firstWordsToUpperCase of the field name.
        dynamicPoClass.addMethod(CtNewMethod.getter("get" + DataLogUtil.firstWordsToUpperCase(fieldName), field));
    }

    /**
     * 根据名称和类型创建Object型字段。此类字段也创建了对象类。
     * 
     * <pre>
     * 如：private User user; 
     * </pre>
     * 
     * @param dynamicPoClass
     *            属性模型
     * @param fieldType
     *            字段名即实体集类名
     * @param simpleClassName
     *            简单类名 如：User
     * @param pairSecondObject
     *            date参数
     * @param createFieldAndMethodFunction
     *            回调函数
     * @param tableName
     *            表名
     * @param tableValue
     *            表值
     * @param modelIdValue
     *            类型的现有主键值，即简单属性ID字段值
     * @param fieldName
     *            字段名
     * @param swaggerValue
     *            swagger注释
     * @throws CannotCompileException
     * @throws NotFoundException
     */
    public static void createObjectField(CtClass dynamicPoClass, String fieldType, String simpleClassName, Object pairSecondObject, Function<Pair<CtClass, Object>, Boolean> createFieldAndMethodFunction,
            String tableName, String tableValue, String modelIdValue, String fieldName, String swaggerValue) throws CannotCompileException, NotFoundException {
        // 创建实体，由于实体先创建再附属性和方法。且只有一级属性，故直接实现在此方法内
        createDynamicPoClass(dynamicPoClass, fieldType, pairSecondObject, createFieldAndMethodFunction, tableName, tableValue);
        // This runs after createDynamicPoClass has made or found the nested class fieldType in
        // this class's pool, because CtField.make must resolve that type. fieldType is therefore
        // the nested class's full name.
        CtField field = CtField.make("private " + fieldType + " " + fieldName + ";", dynamicPoClass);
        dynamicPoClass.addField(field);

        // 为属性添加注解
        List<Annotation> annotations = new ArrayList<Annotation>();
        annotations.add(createSwaggerAnnotation(dynamicPoClass, swaggerValue));
        // ModelId records modelIdValue on the field. FieldObject marks it as holding one nested
        // object.
        annotations.add(createModelIdAnnotation(dynamicPoClass, modelIdValue));
        annotations.add(createFieldObjectAnnotation(dynamicPoClass));
        addFieldAnnotation(dynamicPoClass, field, annotations.toArray(new Annotation[0]));

        // 为字段添加对应的get/set方法
        dynamicPoClass.addMethod(CtNewMethod.setter("set" + DataLogUtil.firstWordsToUpperCase(fieldName), field));
        // The accessors take and return the nested class type.
        dynamicPoClass.addMethod(CtNewMethod.getter("get" + DataLogUtil.firstWordsToUpperCase(fieldName), field));
    }

    /**
     * 根据名称和类型创建List<Object>型字段。此类字段也创建了对象类。
     * 
     * <pre>
     * 如：private List<User> user;
     * </pre>
     * 
     * @param dynamicPoClass
     *            属性模型
     * @param fieldType
     *            字段类型，如User
     * @param simpleClassName
     *            简单类名 如：User
     * @param modelIdValue
     *            类型的现有主键值，即简单属性ID字段值
     * @param fieldName
     *            字段名
     * @param swaggerValue
     *            swagger注释
     * @throws CannotCompileException
     * @throws NotFoundException
     */
    public static void createListField(CtClass dynamicPoClass, String fieldType, String simpleClassName, Object pairSecondObject, Function<Pair<CtClass, Object>, Boolean> createFieldAndMethodFunction,
            String tableName, String tableValue, String modelIdValue, String fieldName, String swaggerValue) throws CannotCompileException, NotFoundException {
        // 创建实体，由于实体先创建再附属性和方法。且只有一级属性，故直接实现在此方法内
        createDynamicPoClass(dynamicPoClass, fieldType, pairSecondObject, createFieldAndMethodFunction, tableName, tableValue);

        // Javassist's compiler cannot parse generics, so the field is declared as a plain List and
        // its generic signature names the nested class, so reflection reads List<fieldType>.
        CtField field = CtField.make("private java.util.List " + fieldName + ";", dynamicPoClass);
        // Example: fieldType "a.b.User" gives "Ljava/util/List<La/b/User;>;". The dots become
        // slashes because the signature uses JVM internal names, and the nested class must already
        // exist in the pool from the call above.
        field.setGenericSignature("Ljava/util/List<L" + fieldType.replace('.', '/') + ";>;");
        dynamicPoClass.addField(field);

        // 为属性添加注解
        List<Annotation> annotations = new ArrayList<Annotation>();
        annotations.add(createSwaggerAnnotation(dynamicPoClass, swaggerValue));
        annotations.add(createModelIdAnnotation(dynamicPoClass, modelIdValue));
        // FieldList takes the place of FieldObject, marking the field as a collection of nested
        // objects.
        annotations.add(createFieldListAnnotation(dynamicPoClass));
        addFieldAnnotation(dynamicPoClass, field, annotations.toArray(new Annotation[0]));

        // 为字段添加对应的get/set方法
        dynamicPoClass.addMethod(CtNewMethod.setter("set" + DataLogUtil.firstWordsToUpperCase(fieldName), field));
        // The accessors work on the raw List type. Only the field's generic signature names the
        // element class.
        dynamicPoClass.addMethod(CtNewMethod.getter("get" + DataLogUtil.firstWordsToUpperCase(fieldName), field));
    }

    /**
     * 为Class添加注解
     * 
     * @param dynamicPoClass
     */
    private static void addClassAnnotation(CtClass dynamicPoClass, Annotation... annotations) {
        // A null or empty annotation array leaves the class file untouched.
        if (BeanUtils.isEmpty(annotations)) {
            return;
        }
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        // visibleTag creates a RuntimeVisibleAnnotations attribute, so the annotations can be read
        // by reflection on the loaded class.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
        for (Annotation annotation : annotations) {
            annotationsAttribute.addAnnotation(annotation);
        }
        // ClassFile.addAttribute replaces an attribute of the same name, so a second call would
        // drop the class annotations added earlier.
        classFile.addAttribute(annotationsAttribute);
    }

    /**
     * 为字段添加注解
     * 
     * @param dynamicPoClass
     * @param field
     * @param annotations
     */
    private static void addFieldAnnotation(CtClass dynamicPoClass, CtField field, Annotation... annotations) {
        // A null or empty annotation array adds nothing to the field.
        if (BeanUtils.isEmpty(annotations)) {
            return;
        }
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
        for (Annotation annotation : annotations) {
            annotationsAttribute.addAnnotation(annotation);
        }
        // FieldInfo.addAttribute likewise replaces any visible-annotations attribute already on
        // the field.
        field.getFieldInfo().addAttribute(annotationsAttribute);
    }

    /**
     * 创建FieldObject注解
     * 
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createFieldObjectAnnotation(CtClass dynamicPoClass) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        // A marker annotation with no members; its presence on the field is what matters.
        Annotation annotation = new Annotation(FieldObject.class.getCanonicalName(), constPool);
        return annotation;
    }

    /**
     * 创建FieldList注解
     * 
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createFieldListAnnotation(CtClass dynamicPoClass) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        // A marker annotation with no members, set only on list fields.
        Annotation annotation = new Annotation(FieldList.class.getCanonicalName(), constPool);
        return annotation;
    }

    /**
     * 创建io.swagger.annotations.ApiModelProperty注解
     * 
     * @param dynamicPoClass
     * @param swaggerValue
     *            swagger值
     * @return
     */
    private static Annotation createSwaggerAnnotation(CtClass dynamicPoClass, String swaggerValue) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation annotation = new Annotation(ApiModelProperty.class.getCanonicalName(), constPool);
        // Only the "value" member is set; other ApiModelProperty members keep their declared
        // defaults.
        annotation.addMemberValue("value", new StringMemberValue(swaggerValue, constPool));
        return annotation;

    }

    /**
     * 创建com.fasterxml.jackson.annotation.JsonFormat注解
     * 
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createJsonFormatAnnotation(CtClass dynamicPoClass) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation annotation = new Annotation(JsonFormat.class.getCanonicalName(), constPool);
        // The pattern and timezone are fixed here, so every Date field built by createNormalField
        // is formatted the same way.
        annotation.addMemberValue("pattern", new StringMemberValue("yyyy-MM-dd HH:mm:ss", constPool));
        annotation.addMemberValue("timezone", new StringMemberValue("GMT+8", constPool));
        return annotation;
    }

    /**
     * 创建ModelId注解
     * 
     * @param dynamicPoClass
     * @param modelIdValue
     *            名称
     * @return
     */
    private static Annotation createModelIdAnnotation(CtClass dynamicPoClass, String modelIdValue) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation annotation = new Annotation(ModelId.class.getCanonicalName(), constPool);
        // modelIdValue is stored as a string constant in the class's constant pool.
        annotation.addMemberValue("value", new StringMemberValue(modelIdValue, constPool));
        return annotation;
    }

    /**
     * 创建Table注解
     * 
     * @param subDynamicPoClass
     *            po实体
     * @param tableName
     *            表名
     * @param tableValue
     *            表含义值
     * @return
     */
    private static Annotation createTableAnnotation(CtClass subDynamicPoClass, String tableName, String tableValue) {
        ClassFile classFile = subDynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation tableAnnotation = new Annotation(Table.class.getCanonicalName(), constPool);
        // "name" gets the table name and "value" gets the table meaning, as passed by the caller
        // of createDynamicPoClass.
        tableAnnotation.addMemberValue("name", new StringMemberValue(tableName, constPool));
        tableAnnotation.addMemberValue("value", new StringMemberValue(tableValue, constPool));
        return tableAnnotation;
    }

    public static void main(String[] args) throws CannotCompileException, NotFoundException {
        // This demo builds a class with two String fields and prints its declared fields and
        // accessors. Pair.of refuses null, so the callback gets an empty object as its data.
        Class<?> clazz = createDynamicPoClass(null, "com.lc.ibps.TestDynamicPo", new Object(), new Function<Pair<CtClass, Object>, Boolean>() {
            @Override
            public Boolean apply(Pair<CtClass, Object> t) {
                try {
                    createNormalField(t.getFirst(), "String", "id", "主键");
                    createNormalField(t.getFirst(), "String", "mingCheng", "名称");
                } catch (CannotCompileException e) {
                    // A compile failure returns false, which makes createDynamicPoClass throw a
                    // BaseException instead of loading a class.
                    return false;
                }
                return true;
            }
        }, "test", "测试");
        System.out.println(clazz);
        System.out.println("------------属性列表------------");
        // getDeclaredFields lists only the fields added by the callback. Reflection gives no fixed
        // order for them.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            System.out.println(field.getType() + "\t" + field.getName());
        }
        System.out.println("------------方法列表------------");
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            // Each line shows return type, name and parameter types, so the generated setters and
            // getters can be checked.
            System.out.println(method.getReturnType() + "\t" + method.getName() + "\t" + Arrays.toString(method.getParameterTypes()));
        }
    }
}
