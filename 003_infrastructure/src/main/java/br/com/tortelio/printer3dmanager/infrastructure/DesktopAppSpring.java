package br.com.tortelio.printer3dmanager.infrastructure;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Configuração Spring Boot da aplicação desktop: define os pacotes de componentes,
 * entidades JPA e repositórios a serem escaneados.
 */
@SpringBootApplication(scanBasePackages = "br.com.tortelio.printer3dmanager")
@EntityScan(basePackages = "br.com.tortelio.printer3dmanager.infrastructure.db.entity")
@EnableJpaRepositories(basePackages = "br.com.tortelio.printer3dmanager.infrastructure.db.repository")
public class DesktopAppSpring {
}
