/*
 * Packs many one-method callbacks into a single class, with a kind number chosen at construction
 * deciding what each callback does. Methods that switch on kind send any kind they do not name to
 * their default branch. extract reads app and device facts from a Context, create builds
 * components from a ComponentContainer, accept writes types to an Appendable, then maps a task to
 * a fixed code, and apply turns an event into protobuf bytes. handle, processRegistrar, encode and
 * apply ignore kind.
 */
package app.meta;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.components.Lazy;
import com.google.firebase.components.Qualified;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.q_2;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import com.google.android.datatransport.Transformer;
import events.EventRecord;
import handlers.Callback;
import com.google.android.gms.tasks.Continuation;
import versions.LibraryInfo;
import versions.LibraryInfoRegistry;
import versions.VersionPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.function.FailableBiConsumer;
import org.apache.commons.lang3.reflect.TypeUtils;

import app.executor.MainThreadExecutor;

public final class ComponentDispatcher
    implements ComponentFactory,
        LibraryVersionComponent.VersionExtractor,
        StripePaymentUtils.LogEncoder,
        Transformer,
        Callback,
        ComponentRegistrarProcessor,
        Deferred.DeferredHandler,
        FailableBiConsumer,
        Continuation {
  /**
   * Fixed at construction. extract names 4, 5 and 6; create names 0, 1, 2 and 10 to 14; accept
   * names 20 and 21; then names 15. Every other value goes to each method's default branch.
   */
  public final int kind;

  public ComponentDispatcher(int kind) {
    this.kind = kind;
  }

  @Override
  public void handle(Provider provider) {}

  @Override
  public String extract(Object source) {
    switch (kind) {
      case 4 -> {
        ApplicationInfo applicationInfo = ((Context) source).getApplicationInfo();
        // A null ApplicationInfo yields an empty string; otherwise the number is returned as text,
        // so a target of 34 gives "34".
        return applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
      }
      case 5 -> {
        ApplicationInfo applicationInfo = ((Context) source).getApplicationInfo();
        return applicationInfo != null ? String.valueOf(applicationInfo.minSdkVersion) : "";
      }
      case 6 -> {
        // Features are tested in the order television, watch, automotive, embedded, and the first
        // one present wins, so a device reporting both watch and embedded gives "watch"; if none
        // is present the result is an empty string.
        return ((Context) source).getPackageManager().hasSystemFeature("android.hardware.type.television")
            ? "tv"
            : (((Context) source).getPackageManager().hasSystemFeature("android.hardware.type.watch")
                ? "watch"
                : (((Context) source).getPackageManager().hasSystemFeature("android.hardware.type.automotive")
                    ? "auto"
                    : (((Context) source).getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded" : "")));
      }
      default -> {
        // Reached for every kind other than 4, 5 and 6; a null installer name yields an empty
        // string.
        String installer = ((Context) source).getPackageManager().getInstallerPackageName(((Context) source).getPackageName());
        return installer != null ? FirebaseCommonRegistrar.safeValue(installer) : "";
      }
    }
  }

  @Override
  public Object create(ComponentContainer container) {
    switch (kind) {
      case 0 -> {
        return TransportRegistrar.c(container);
      }
      case 1 -> {
        return TransportRegistrar.b(container);
      }
      case 2 -> {
        return TransportRegistrar.a(container);
      }
      case 14 -> {
        return FirebaseInstallationsRegistrar.a(container);
      }
      case 10 -> {
        // Kinds 10 to 12 each call get on a static field of ExecutorsRegistrar.
        return ExecutorsRegistrar.a_2.get();
      }
      case 11 -> {
        return ExecutorsRegistrar.c.get();
      }
      case 12 -> {
        return ExecutorsRegistrar.b.get();
      }
      case 13 -> {
        // Reading the field makes sure ExecutorsRegistrar is initialised.
        Lazy executor = ExecutorsRegistrar.a_2;
        return new MainThreadExecutor();
      }
      default -> {
        // The default case pairs the set of unqualified LibraryInfo components with the shared
        // registry.
        Set libraries = container.setOf(Qualified.unqualified(LibraryInfo.class));
        LibraryInfoRegistry registry = LibraryInfoRegistry.instance;
        // Checks the shared instance once without the lock and again inside it, so a thread that
        // waited on the lock reuses the registry another thread stored instead of making a second
        // one.
        if (registry == null) {
          synchronized (LibraryInfoRegistry.class) {
            registry = LibraryInfoRegistry.instance;
            if (registry == null) {
              registry = new LibraryInfoRegistry(0);
              LibraryInfoRegistry.instance = registry;
            }
          }
        }
        return new VersionPublisher(libraries, registry);
      }
    }
  }

  @Override
  public List processRegistrar(ComponentRegistrar registrar) {
    return registrar.getComponents();
  }

  @Override
  public String encode(String input) {
    // Passes the input to FormEncryption's default encryption; kind is not consulted.
    return FormEncryption.encryptDefault(input);
  }

  @Override
  public void accept(Object obj, Object value) {
    // obj must be an Appendable, and value must be a Type for kind 20 or a TypeVariable for kind
    // 21, or the cast fails. The default kind prints a Type through TypeUtils and anything else
    // through toString.
    try {
      Appendable appendable = (Appendable) obj;
      switch (kind) {
        case 20 -> {
          appendable.append(TypeUtils.toString((Type) value));
        }
        case 21 -> {
          TypeVariable variable = (TypeVariable) value;
          appendable.append(variable instanceof Type ? TypeUtils.toString(variable) : variable.toString());
        }
        default -> {
          appendable.append(value instanceof Type ? TypeUtils.toString((Type) value) : value.toString());
        }
      }
    } catch (Throwable thrown) {
      // Rethrows append and cast failures unchanged and unwrapped, even though this override
      // declares no exceptions.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public Object then(Task task) {
    // The task is never read: kind 15 yields a boxed 403 and every other kind yields -1.
    return switch (kind) {
      case 15 -> 403;
      default -> -1;
    };
  }

  @Override
  public Object apply(Object input) {
    EventRecord event = (EventRecord) input;
    com.google.firebase.encoders.proto.ProtobufEncoder encoder = q_2.a_2;
    // getClass forces a NullPointerException here if the static encoder is null, before the stream
    // is created.
    encoder.getClass();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      encoder.encode(event, stream);
    } catch (IOException ignored) {
    }
    return stream.toByteArray();
  }

  /** Rethrows the given throwable unchanged, even when it is checked. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so no check runs and the original throwable propagates; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
