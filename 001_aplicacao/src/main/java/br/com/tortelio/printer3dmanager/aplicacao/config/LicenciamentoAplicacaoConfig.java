/*
 * Turns licensing properties from the Spring environment into two value objects: the desktop
 * licensing client settings and the local catalog describing the trial terms. Only the platform
 * and the terms language carry defaults after the colon. Every other placeholder has none, so
 * leaving any of them out of the configuration makes Spring fail while creating the bean and
 * aborts startup.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.CatalogoTermosTrialLocal;
import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.ConfiguracaoLicenciamentoDesktop;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Conecta os termos de uso e o licenciamento no runtime do desktop.
 */
@Configuration
public class LicenciamentoAplicacaoConfig {

    /**
     * Cria a configuração do cliente de licenciamento do desktop.
     *
     * @param plataforma plataforma do cliente (padrão WINDOWS).
     * @param destino URL base da API de licenciamento.
     * @return configuração de licenciamento.
     */
    @Bean
    public ConfiguracaoLicenciamentoDesktop configuracaoLicenciamentoDesktop(
            @Value("${mp3d.licensing.plataforma:WINDOWS}") String plataforma,
            @Value("${mp3d.licensing.base-url}") String destino) {
        // The base URL is handed over as read, with no format or trailing-slash check at this
        // point.
        return new ConfiguracaoLicenciamentoDesktop(plataforma, destino);
    }

    /**
     * Cria o catálogo local dos termos de trial.
     *
     * @param recurso recurso dos termos no classpath.
     * @param produto produto esperado.
     * @param versao versão dos termos.
     * @param hash SHA-256 esperado dos termos.
     * @param referencia referência dos termos.
     * @param idioma idioma solicitado (padrão pt_BR).
     * @return catálogo local configurado.
     */
    @Bean
    public CatalogoTermosTrialLocal catalogoTermosTrialLocal(
            @Value("${mp3d.licensing.terms.resource}") String recurso,
            @Value("${mp3d.licensing.terms.product}") String produto,
            @Value("${mp3d.licensing.terms.version}") String versao,
            @Value("${mp3d.licensing.terms.sha256}") String hash,
            @Value("${mp3d.licensing.terms.reference}") String referencia,
            @Value("${mp3d.licensing.terms.language:pt_BR}") String idioma) {
        // Argument order must match the constructor exactly. All six values are Strings, so
        // swapping, for example, versao and hash would still compile and quietly misconfigure the
        // catalog.
        return new CatalogoTermosTrialLocal(
                recurso,
                produto,
                versao,
                hash,
                referencia,
                idioma);
    }
}
