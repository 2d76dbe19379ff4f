/*
 * Port for preparing and sending diagnostic reports and for supplying form and privacy-policy
 * addresses. Send failures arrive as FalhaEnvioDiagnostico, whose recebimentoIncerto flag says
 * whether the report may have arrived despite the error.
 */
package br.com.tortelio.printer3dmanager.usecase.suporte;

import java.net.URI;

public interface DiagnosticoGateway {
    DiagnosticoPreparado preparar(String versaoAplicacao);
    URI enviar(DiagnosticoPreparado diagnostico);
    URI formularioPadrao();
    URI politicaPrivacidade();

    final class FalhaEnvioDiagnostico extends RuntimeException {
        private final boolean recebimentoIncerto;

        public FalhaEnvioDiagnostico(String mensagem, boolean recebimentoIncerto, Throwable causa) {
            super(mensagem, causa);
            this.recebimentoIncerto = recebimentoIncerto;
        }

        public boolean recebimentoIncerto() { return recebimentoIncerto; }
    }
}
