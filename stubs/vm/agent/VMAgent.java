/*
 * Stand-in for the real-time VM: the Java agent that joins the library to its companions.
 * As each class of javax.realtime and com.sun.rtsjx loads from the product, every native method
 * becomes a call of the static method of the same name in the companion class <Class>Natives of
 * the same package (this first for instance methods). Each constructor notes its new object in
 * the making thread's current memory area after its super call, class initializers run with
 * immortal memory current, Thread.setPriority calls go to the VM, which takes real-time priorities,
 * and RealtimeThread gets jdkInterrupt(), Thread's own interrupt. The run() of RealtimeThread, and
 * of every class that extends it (the program's too), first lets the VM hold the thread until its
 * release. At VM start it makes the platform MBean server and registers the library's beans there.
 */
package agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class VMAgent {
    static final String AREAS = "javax/realtime/MemoryAreaNatives";
    static final String THREADS = "javax/realtime/RealtimeThreadNatives";
    static final String REALTIME = "javax/realtime/RealtimeThread";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                // Classes from the bootstrap loader are never rewritten, so the JDK's own classes
                // keep their natives and their setPriority calls unchanged.
                if (loader == null || name == null || name.endsWith("Natives"))
                    return null;
                try {
                    if (!(name.startsWith("javax/realtime/") || name.startsWith("com/sun/rtsjx/"))
                        || !fromProduct(loader, name))
                        return extendsClass(loader, new ClassReader(bytes).getSuperName(), REALTIME)
                            ? beginRuns(bytes) : null;
                    return rewrite(loader, bytes);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
        });
        // The host's part at VM start: the platform MBean server, with the library's beans in it.
        java.lang.management.ManagementFactory.getPlatformMBeanServer();
        com.sun.rtsjx.RealtimeMemoryManagerImpl.getInstance();
    }

    // Only the product's own classes are rewritten, not the companions or tests sharing a package.
    static boolean fromProduct(ClassLoader loader, String name) {
        URL self = loader.getResource(name + ".class");
        URL mark = loader.getResource("javax/realtime/Clock.class");
        if (self == null || mark == null)
            return false;
        String root = mark.toString();
        root = root.substring(0, root.length() - "javax/realtime/Clock.class".length());
        return self.toString().startsWith(root);
    }

    // Whether the class is Thread or extends it, read from class files without loading them.
    static boolean isThread(ClassLoader loader, String name) {
        return extendsClass(loader, name, "java/lang/Thread");
    }

    static boolean extendsClass(ClassLoader loader, String name, String ancestor) {
        try {
            while (name != null && !name.equals("java/lang/Object")) {
                if (name.equals(ancestor))
                    return true;
                try (java.io.InputStream in = loader.getResourceAsStream(name + ".class")) {
                    if (in == null)
                        return false;
                    name = new ClassReader(in).getSuperName();
                }
            }
        } catch (java.io.IOException e) {
        }
        return false;
    }

    // A class of the program that extends RealtimeThread: its run() begins with the VM's hold.
    static byte[] beginRuns(byte[] bytes) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                return beginRun(super.visitMethod(access, name, desc, signature, exceptions), access, name, desc);
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    static MethodVisitor beginRun(MethodVisitor mv, int access, String name, String desc) {
        if (!name.equals("run") || !desc.equals("()V") || (access & Opcodes.ACC_STATIC) != 0)
            return mv;
        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
            protected void onMethodEnter() {
                loadThis();
                visitMethodInsn(INVOKESTATIC, THREADS, "begin", "(L" + REALTIME + ";)V", false);
            }
        };
    }

    static byte[] rewrite(ClassLoader loader, byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            String owner;
            boolean realtime, hasRun;

            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                owner = name;
                realtime = extendsClass(loader, superName, REALTIME);
                super.visit(version, access, name, signature, superName, interfaces);
            }

            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                if ((access & Opcodes.ACC_NATIVE) != 0) {
                    MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc,
                                                         signature, exceptions);
                    callCompanion(mv, owner, access, name, desc);
                    return null;
                }
                hasRun |= name.equals("run") && desc.equals("()V");
                MethodVisitor mv = new MethodVisitor(Opcodes.ASM9, realtime
                        ? beginRun(super.visitMethod(access, name, desc, signature, exceptions), access, name, desc)
                        : super.visitMethod(access, name, desc, signature, exceptions)) {
                    // Thread.setPriority takes real-time priorities too.
                    public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
                        // Only calls inside product classes are redirected here. The program's own
                        // setPriority calls stay as compiled, even in classes that extend
                        // RealtimeThread.
                        if (op == Opcodes.INVOKEVIRTUAL && name.equals("setPriority") && desc.equals("(I)V")
                            && isThread(loader, owner))
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "javax/realtime/RealtimeThreadNatives",
                                                  "setPriority", "(Ljava/lang/Thread;I)V", false);
                        else
                            super.visitMethodInsn(op, owner, name, desc, itf);
                    }
                };
                if (name.equals("<init>"))
                    return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
                        protected void onMethodEnter() {
                            loadThis();
                            visitMethodInsn(INVOKESTATIC, AREAS, "note", "(Ljava/lang/Object;)V", false);
                        }
                    };
                if (name.equals("<clinit>"))
                    return new ImmortalInitializer(mv);
                return mv;
            }

            public void visitEnd() {
                if (owner.equals("javax/realtime/RealtimeThread")) {
                    MethodVisitor mv = super.visitMethod(0, "jdkInterrupt", "()V", null, null);
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Thread", "interrupt", "()V", false);
                    mv.visitInsn(Opcodes.RETURN);
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                    if (!hasRun) {
                        mv = super.visitMethod(Opcodes.ACC_PUBLIC, "run", "()V", null, null);
                        mv.visitCode();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, THREADS, "begin", "(L" + REALTIME + ";)V", false);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Thread", "run", "()V", false);
                        mv.visitInsn(Opcodes.RETURN);
                        mv.visitMaxs(0, 0);
                        mv.visitEnd();
                    }
                }
                super.visitEnd();
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    static void callCompanion(MethodVisitor mv, String owner, int access, String name, String desc) {
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        String target = isStatic ? desc : "(L" + owner + ";" + desc.substring(1);
        mv.visitCode();
        int slot = 0;
        if (!isStatic)
            mv.visitVarInsn(Opcodes.ALOAD, slot++);
        for (Type arg : Type.getArgumentTypes(desc)) {
            mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
            slot += arg.getSize();
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner + "Natives", name, target, false);
        mv.visitInsn(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN));
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    // <clinit> runs between clinitEnter and clinitExit, on every way out.
    static class ImmortalInitializer extends MethodVisitor {
        final Label start = new Label(), end = new Label(), handler = new Label();

        ImmortalInitializer(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        public void visitCode() {
            super.visitCode();
            super.visitMethodInsn(Opcodes.INVOKESTATIC, AREAS, "clinitEnter", "()V", false);
            super.visitLabel(start);
        }

        public void visitInsn(int opcode) {
            if (opcode == Opcodes.RETURN)
                super.visitMethodInsn(Opcodes.INVOKESTATIC, AREAS, "clinitExit", "()V", false);
            super.visitInsn(opcode);
        }

        public void visitMaxs(int maxStack, int maxLocals) {
            super.visitLabel(end);
            super.visitTryCatchBlock(start, end, handler, null);
            super.visitLabel(handler);
            super.visitFrame(Opcodes.F_NEW, 0, new Object[0], 1, new Object[] {"java/lang/Throwable"});
            super.visitMethodInsn(Opcodes.INVOKESTATIC, AREAS, "clinitExit", "()V", false);
            super.visitInsn(Opcodes.ATHROW);
            super.visitMaxs(maxStack, maxLocals);
        }
    }
}
