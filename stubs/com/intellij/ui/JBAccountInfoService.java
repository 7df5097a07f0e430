// Stand-in for the platform's account sign-in service: only the types that account data is carried in.
package com.intellij.ui;

import com.intellij.ide.gdpr.EndUserAgreement;
import java.time.Instant;
import java.util.List;

public interface JBAccountInfoService {
  final class JBAData {
    public final String id;
    public final String loginName;
    public final String email;
    public final String presentableName;

    public JBAData(String id, String loginName, String email, String presentableName) {
      this.id = id;
      this.loginName = loginName;
      this.email = email;
      this.presentableName = presentableName;
    }
  }

  record JbaOAuthProvider(String id, String name, String logoUrl, String logoDarkUrl) { }

  record JbaServiceConfiguration(String accountUrl, String signupUrl, String paymentMethodsUrl, List<JbaOAuthProvider> authProviders) { }

  enum LoginMode { AUTO, MANUAL }

  sealed interface LoginResult {
    record LoginSuccessful(JBAData jbaUser) implements LoginResult { }

    record LoginFailed(String errorMessage) implements LoginResult { }
  }

  enum LicenseKind { STANDARD, TRIAL, FREE }

  enum LicenseeType { UNKNOWN, COMPANY, INDIVIDUAL, STUDENT, OPENSOURCE, CLASSROOM }

  enum LicensePack { ALL_PRODUCTS_PACK, DOTULTIMATE, STUDENT, NONE }

  record JbaLicense(String licenseId, String jbaUserId, LicenseKind licenseKind, LicenseeType licenseeType, LicensePack licensePack,
                    String licensedTo, Instant expiresOn) { }

  final class AuthRequired implements LicenseListResult, AgreementAcceptanceResult, AccessTokenResult {
    public static final AuthRequired INSTANCE = new AuthRequired();

    private AuthRequired() { }
  }

  sealed interface LicenseListResult {
    record LicenseList(List<JbaLicense> licenses) implements LicenseListResult { }

    record RequestDeclined(String errorCode, String message) implements LicenseListResult { }

    record RequestFailed(String errorMessage) implements LicenseListResult { }
  }

  sealed interface AgreementAcceptanceResult {
    record AckAccepted(EndUserAgreement.Document newerDocument) implements AgreementAcceptanceResult { }

    record RequestFailed(String errorMessage) implements AgreementAcceptanceResult { }
  }

  sealed interface AccessTokenResult {
    record AccessToken(String accessToken) implements AccessTokenResult { }

    record RequestFailed(int httpStatusCode, String message) implements AccessTokenResult { }
  }
}
