/*
 * Builds the technical credential provider on protected files under the storage folder, one file
 * per key in "credenciais". The one bean serves both the use cases' port and the gateways' store.
 */
package br.com.tortelio.printer3dmanager.infrastructure.instalacao;

import br.com.tortelio.printer3dmanager.infrastructure.config.AppStoragePaths;

import java.security.SecureRandom;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ArmazenamentoInstalacaoConfig {

    @Bean
    public CredencialTecnicaInstalacaoStore credencialTecnicaInstalacaoStore(AppStoragePaths paths) {
        return new ProvedorCredencialTecnicaInstalacaoProtegida(
                chave -> new ArmazenamentoProtegido(paths.baseDir().resolve("credenciais").resolve(chave)),
                new SecureRandom());
    }
}
