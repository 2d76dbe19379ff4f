/*
 * Drives the desktop startup splash sequence, reporting a percentage and localized message through
 * StartupProgress at each step. It boots the Spring context, initializes the installation and
 * checks terms acceptance. Only when work is allowed does it sync the registration and verify the
 * license. The steps advance 0, 8, 10 to 43, 45, 48, 50 to 88, 90 to 92 and 100, with fixed pauses
 * between them. Everything is bundled into a StartupResult that keeps the live context, so the
 * caller decides which screen comes next.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

import br.com.tortelio.printer3dmanager.aplicacao.AppVersionResolver;
import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.CatalogoTermosTrialLocal;
import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.ConfiguracaoLicenciamentoDesktop;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.WorkspaceView;
import br.com.tortelio.printer3dmanager.domain.Aplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;
import br.com.tortelio.printer3dmanager.infrastructure.DesktopAppSpring;
import br.com.tortelio.printer3dmanager.usecase.instalacao.InicializarInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.RegistrarStartupInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ConsultarSituacaoAceiteInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RecuperarInstalacaoNaoReconhecidaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoSincronizacaoCadastro;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoVerificacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.SincronizarCadastroInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.SituacaoAceiteInstalacaoOutput;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusSincronizacaoCadastro;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusVerificacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.VerificarValidadeLicencaAtualUseCase;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Sequencia a inicializacao tecnica da aplicacao desktop.
 */
public class StartupOrchestrator {

    /**
     * Progress is required up front. args go unchanged to Spring. update is also called from the
     * spring-startup-progress thread, so the StartupProgress implementation receives calls from
     * two threads.
     */
    public StartupResult run(
            final String[] args,
            final StartupProgress progress
    ) {
        Objects.requireNonNull(
                progress,
                "progress não pode ser nulo"
        );

        progress.update(
                0,
                I18n.get(
                        "startupOrchestrator.startingApplication",
                        Aplicacao.getNome()
                )
        );

        aguardar(250);

        progress.update(
                8,
                I18n.get(
                        "startupOrchestrator.preparingDirectoriesResources"
                )
        );

        aguardar(250);

        // Spring is started outside the try because, if it fails, there is no context to close.
        var springContext = iniciarSpring(
                args,
                progress
        );

        try {
            return concluirStartup(
                    springContext,
                    progress
            );
        } catch (RuntimeException exception) {
            // Once the context exists, any RuntimeException in the remaining steps closes it
            // before rethrowing, so a failed startup does not leave the context running. Errors
            // are not caught here.
            springContext.close();
            throw exception;
        }
    }

    private StartupResult concluirStartup(
            final ConfigurableApplicationContext springContext,
            final StartupProgress progress
    ) {
        // The version is resolved once and reused both to initialize the installation and to
        // register the startup later.
        var versaoAplicacao = AppVersionResolver.resolve();

        progress.update(
                45,
                I18n.get(
                        "startupOrchestrator.initializingInstallation"
                )
        );

        // The returned installation's identificador() keys every later acceptance, sync and
        // license call.
        var instalacao = springContext.getBean(
                InicializarInstalacaoUseCase.class
        ).executar(versaoAplicacao);

        progress.update(
                48,
                I18n.get(
                        "startupOrchestrator.loadingConfigurationsResources"
                )
        );

        aguardar(200);
        // Reports the sub-steps from 50 to 88, pausing 200 ms after each one, and runs the
        // StartupTask beans (database, storage, catalogues) after the database step.
        executarRotinasIniciais(springContext, progress);

        progress.update(
                90,
                I18n.get(
                        "startupOrchestrator.checkingTerms"
                )
        );

        var configuracao = springContext.getBean(
                ConfiguracaoLicenciamentoDesktop.class
        );

        // Terms acceptance is checked before any license work, because its liberarTrabalho()
        // decides whether the license branch runs at all.
        var situacaoAceite = springContext.getBean(
                ConsultarSituacaoAceiteInstalacaoUseCase.class
        ).executar(
                instalacao.identificador(),
                configuracao.destino()
        );

        // Terms are loaded only when work is not yet allowed, so the caller can display them;
        // otherwise termos stays null. StartupResult rejects a null termos when the state is
        // APRESENTAR_TERMOS.
        var termos = situacaoAceite.liberarTrabalho()
                ? null
                : springContext.getBean(
                        CatalogoTermosTrialLocal.class
                ).carregar();

        // Stays null when work is not allowed; StartupResult accepts a null license result only in
        // that case.
        ResultadoVerificacaoLicenca resultadoLicenca = null;
        if (situacaoAceite.liberarTrabalho()) {
            progress.update(
                    91,
                    I18n.get(
                            "startupOrchestrator.checkingLicense"
                    )
            );

            // The sync result is kept only for the downgrade check below.
            var sincronizacao = springContext.getBean(
                    SincronizarCadastroInstalacaoUseCase.class
            ).executar(
                    instalacao.identificador(),
                    configuracao.destino()
            );

            resultadoLicenca = springContext.getBean(
                    VerificarValidadeLicencaAtualUseCase.class
            ).executar(
                    instalacao.identificador()
            );

            // The recovery use case receives the plain verification result and may replace it, so
            // it has to run after VerificarValidadeLicencaAtualUseCase.
            resultadoLicenca = springContext
                    .getBean(RecuperarInstalacaoNaoReconhecidaUseCase.class)
                    .executar(
                            resultadoLicenca,
                            instalacao.identificador(),
                            configuracao.destino()
                    );

            // An absent license is not reported as final when the registration sync was
            // rescheduled or not yet eligible. For example, LICENCA_AUSENTE with REAGENDADO
            // becomes VALIDACAO_INDISPONIVEL with null details, while LICENCA_AUSENTE with any
            // other sync status is kept as is.
            if (
                    resultadoLicenca.status() == StatusVerificacaoLicenca.LICENCA_AUSENTE
                            && (
                                    sincronizacao.status()
                                            == StatusSincronizacaoCadastro.REAGENDADO
                                            || sincronizacao.status()
                                            == StatusSincronizacaoCadastro
                                            .AINDA_NAO_ELEGIVEL
                            )
            ) {
                resultadoLicenca = new ResultadoVerificacaoLicenca(
                        StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL,
                        null,
                        null
                );
            }
        }

        progress.update(
                92,
                I18n.get(
                        "startupOrchestrator.buildingMainScreen"
                )
        );

        aguardar(250);

        // The workspace bean is fetched only when the license grants access, which matches
        // StartupResult's rule that the workspace is present exactly in that case.
        var mainView = resultadoLicenca != null
                && resultadoLicenca.liberarAcesso()
                ? springContext.getBean(WorkspaceView.class)
                : null;

        if (
                resultadoLicenca != null
                        && resultadoLicenca.liberarAcesso()
        ) {
            // The startup is recorded only for runs whose license grants access.
            springContext.getBean(
                    RegistrarStartupInstalacaoUseCase.class
            ).executar(versaoAplicacao);
        }

        progress.update(
                100,
                I18n.get(
                        "startupOrchestrator.ready"
                )
        );

        aguardar(300);

        // On success the context is not closed here; ownership passes to the caller through the
        // result.
        return new StartupResult(
                mainView,
                springContext,
                instalacao.identificador(),
                situacaoAceite,
                termos,
                resultadoLicenca
        );
    }

    /**
     * Boots Spring on the calling thread while a daemon thread animates progress from 10 to 43 in
     * 120 ms steps. That is at most 34 updates, about 4 s. If Spring takes longer, the bar holds
     * at 43 until the boot ends.
     */
    private ConfigurableApplicationContext iniciarSpring(
            final String[] args,
            final StartupProgress progress
    ) {
        // Shared between the two threads; AtomicBoolean makes the stop signal visible to the
        // animation thread.
        var carregando = new AtomicBoolean(true);

        var progressThread = new Thread(
                () -> {
                    var valor = 10;

                    // The < 44 bound keeps the animation below 45, the first value reported by
                    // concluirStartup.
                    while (carregando.get() && valor < 44) {
                        progress.update(
                                valor,
                                I18n.get(
                                        "startupOrchestrator.preparingSystem"
                                )
                        );

                        aguardar(120);
                        valor++;
                    }
                },
                "spring-startup-progress"
        );

        // A daemon thread so a lingering animation never keeps the JVM alive.
        progressThread.setDaemon(true);
        progressThread.start();

        try {
            // headless(false) sets java.awt.headless to false, allowing the desktop UI classes to
            // run.
            return new SpringApplicationBuilder(DesktopAppSpring.class)
                    .headless(false)
                    .run(args);
        } finally {
            // The finally block stops the animation even when Spring fails. The thread is not
            // joined; it exits at its next loop check.
            carregando.set(false);
        }
    }

    private void executarRotinasIniciais(
            final ConfigurableApplicationContext springContext,
            final StartupProgress progress
    ) {
        progress.update(
                50,
                I18n.get(
                        "startupOrchestrator.validatingDatabase"
                )
        );

        aguardar(200);

        springContext.getBeansOfType(StartupTask.class).values().forEach(tarefa -> {
            progress.update(54, tarefa.description());
            tarefa.run();
        });

        progress.update(
                58,
                I18n.get(
                        "startupOrchestrator.loadingFinancialParameters"
                )
        );

        aguardar(200);

        progress.update(
                66,
                I18n.get(
                        "startupOrchestrator.syncingFilamentCatalog"
                )
        );

        aguardar(200);

        progress.update(
                74,
                I18n.get(
                        "startupOrchestrator.loadingRegisteredDevices"
                )
        );

        aguardar(200);

        progress.update(
                82,
                I18n.get(
                        "startupOrchestrator.preparingApplicationComponents"
                )
        );

        aguardar(200);

        progress.update(
                88,
                I18n.get(
                        "startupOrchestrator.finishingInitialization"
                )
        );

        aguardar(200);
    }

    /**
     * On interrupt the flag is restored instead of propagated. Later sleeps on the same thread
     * then throw at once, so the remaining pauses are skipped while the startup steps still run.
     */
    private void aguardar(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
