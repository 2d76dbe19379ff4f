/*
 * Delivers the @EventListener events of prototype-scoped beans (the selector and table panes) to
 * the instances that exist, the ones on screen, instead of the new instance that Spring would
 * create for each event. It is the event listener factory tried first for methods of prototype
 * classes, and it tracks their instances weakly, so a pane no longer shown can still be collected.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.ApplicationListenerMethodAdapter;
import org.springframework.context.event.EventListenerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Entrega os eventos das telas de escopo prototype às instâncias em uso.
 */
@Component
public class OuvintesEventosPrototipo implements EventListenerFactory, BeanPostProcessor, Ordered {

    private final Map<Object, Boolean> instancias = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public boolean supportsMethod(Method method) {
        return prototipo(method.getDeclaringClass());
    }

    @Override
    public ApplicationListener<?> createApplicationListener(String beanName, Class<?> type, Method method) {
        ReflectionUtils.makeAccessible(method);
        return new ApplicationListenerMethodAdapter(beanName, type, method) {
            @Override
            public void processEvent(ApplicationEvent event) {
                Object[] argumentos = resolveArguments(event);
                if (argumentos == null) {
                    return;
                }
                List<Object> alvos;
                synchronized (instancias) {
                    alvos = new ArrayList<>(instancias.keySet());
                }
                alvos.stream().filter(type::isInstance).forEach(alvo -> ReflectionUtils.invokeMethod(method, alvo, argumentos));
            }
        };
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (prototipo(ClassUtils.getUserClass(bean))) {
            instancias.put(bean, Boolean.TRUE);
        }
        return bean;
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private static boolean prototipo(Class<?> classe) {
        Scope escopo = AnnotatedElementUtils.findMergedAnnotation(classe, Scope.class);
        return escopo != null && BeanDefinition.SCOPE_PROTOTYPE.equals(escopo.scopeName());
    }
}
