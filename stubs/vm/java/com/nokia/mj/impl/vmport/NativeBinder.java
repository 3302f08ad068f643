/*
 * Stand-in VM: the native binder. A java.lang.instrument agent (packed as target/vm-agent.jar)
 * that gives every native method of a product class a body calling its Java stand-in: a native
 * m of class p.C calls the public static device.p.C.m. An instance native passes its object
 * first; a parameter or result whose type is not a java.* type is passed as Object and the
 * result is cast back. Nothing else in any class is changed. A native with no stand-in fails
 * when it is called.
 */
package com.nokia.mj.impl.vmport;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class NativeBinder implements ClassFileTransformer {
    private static final String[] PRODUCT_PACKAGES = { "com/galrara/", "com/nokia/" };
    private static final String DEVICE_PACKAGE = "device/";

    public static void premain(String aArgs, Instrumentation aInstrumentation) {
        aInstrumentation.addTransformer(new NativeBinder());
        // The VM's first thread takes part in thread group inheritance, so that every thread
        // started after it hands its group on to the threads it creates.
        com.galrara.lcdjava.lang.ThreadExtensions.getThreadGroup(Thread.currentThread());
    }

    public byte[] transform(ClassLoader aLoader, String aClassName, Class aRedefined,
            ProtectionDomain aDomain, byte[] aClassFile) {
        if (aClassName == null || !isProductClass(aClassName)) {
            return null;
        }
        try {
            return bind(aClassFile);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isProductClass(String aClassName) {
        for (int i = 0; i < PRODUCT_PACKAGES.length; i++) {
            if (aClassName.startsWith(PRODUCT_PACKAGES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the class with a body for each native, or null when it has none.
     */
    static byte[] bind(byte[] aClassFile) {
        ClassReader reader = new ClassReader(aClassFile);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        final boolean[] bound = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private String iOwner;

            public void visit(int aVersion, int aAccess, String aName, String aSignature,
                    String aSuper, String[] aInterfaces) {
                iOwner = aName;
                super.visit(aVersion, aAccess, aName, aSignature, aSuper, aInterfaces);
            }

            public MethodVisitor visitMethod(int aAccess, String aName, String aDescriptor,
                    String aSignature, String[] aExceptions) {
                if ((aAccess & Opcodes.ACC_NATIVE) == 0) {
                    return super.visitMethod(aAccess, aName, aDescriptor, aSignature, aExceptions);
                }
                bound[0] = true;
                MethodVisitor body = super.visitMethod(aAccess & ~Opcodes.ACC_NATIVE, aName,
                        aDescriptor, aSignature, aExceptions);
                writeBody(body, iOwner, (aAccess & Opcodes.ACC_STATIC) != 0, aName, aDescriptor);
                return null;
            }
        }, 0);
        return bound[0] ? writer.toByteArray() : null;
    }

    private static void writeBody(MethodVisitor aBody, String aOwner, boolean aStatic,
            String aName, String aDescriptor) {
        Type[] arguments = Type.getArgumentTypes(aDescriptor);
        Type result = Type.getReturnType(aDescriptor);
        StringBuffer descriptor = new StringBuffer("(");
        int slot = 0;
        aBody.visitCode();
        if (!aStatic) {
            aBody.visitVarInsn(Opcodes.ALOAD, slot++);
            descriptor.append("Ljava/lang/Object;");
        }
        for (int i = 0; i < arguments.length; i++) {
            aBody.visitVarInsn(arguments[i].getOpcode(Opcodes.ILOAD), slot);
            slot += arguments[i].getSize();
            descriptor.append(deviceType(arguments[i]).getDescriptor());
        }
        Type deviceResult = deviceType(result);
        descriptor.append(')').append(deviceResult.getDescriptor());
        aBody.visitMethodInsn(Opcodes.INVOKESTATIC, DEVICE_PACKAGE + aOwner, aName,
                descriptor.toString(), false);
        if (deviceResult != result) {
            aBody.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
        }
        aBody.visitInsn(result.getOpcode(Opcodes.IRETURN));
        aBody.visitMaxs(0, 0);
        aBody.visitEnd();
    }

    /**
     * The type the stand-in sees: primitives and java.* types as they are, any other type as
     * Object.
     */
    private static Type deviceType(Type aType) {
        Type element = aType.getSort() == Type.ARRAY ? aType.getElementType() : aType;
        if (element.getSort() != Type.OBJECT || element.getInternalName().startsWith("java/")) {
            return aType;
        }
        return Type.getType(Object.class);
    }
}
