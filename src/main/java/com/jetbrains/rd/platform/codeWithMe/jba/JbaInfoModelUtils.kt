/*
 * Converts account, license, agreement and access-token data in both directions between the
 * platform types (JBAccountInfoService and EndUserAgreement) and the generated rd model types.
 * Each toModel builds a model value from a platform value, and each fromModel rebuilds the
 * platform value from a model. Composite converters call the leaf converters for nested users,
 * auth providers, licenses, enum values and documents. Result hierarchies map subclass to
 * subclass, and each fromModel over a result throws for any model subclass it does not list. The
 * functions keep no state, so they can be called in any order.
 */
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ide.gdpr.EndUserAgreement
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.AccessTokenResultModel
import com.jetbrains.rd.ide.model.AccessTokenResult_AccessTokenModel
import com.jetbrains.rd.ide.model.AccessTokenResult_AuthRequiredModel
import com.jetbrains.rd.ide.model.AccessTokenResult_RequestFailedModel
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.AgreementAcceptanceResult_AckAcceptedModel
import com.jetbrains.rd.ide.model.AgreementAcceptanceResult_LoginRequiredModel
import com.jetbrains.rd.ide.model.AgreementAcceptanceResult_RequestFailedModel
import com.jetbrains.rd.ide.model.AgreementDocumentModel
import com.jetbrains.rd.ide.model.JbaLicenseModel
import com.jetbrains.rd.ide.model.JbaOAuthProviderModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseKindModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LicenseListResult_LicenseListModel
import com.jetbrains.rd.ide.model.LicenseListResult_LoginRequiredModel
import com.jetbrains.rd.ide.model.LicenseListResult_RequestDeclinedModel
import com.jetbrains.rd.ide.model.LicenseListResult_RequestFailedModel
import com.jetbrains.rd.ide.model.LicensePackKindModel
import com.jetbrains.rd.ide.model.LicenseeTypeModel
import com.jetbrains.rd.ide.model.LoginModeModel
import com.jetbrains.rd.ide.model.LoginResultModel
import com.jetbrains.rd.ide.model.LoginResult_FailedModel
import com.jetbrains.rd.ide.model.LoginResult_SuccessfulModel

import java.util.Date

/**
 * Copies the four fields by position, so the argument order must match the JbaUserModel
 * constructor; fromModel below copies the same four fields back.
 */
fun JBAccountInfoService.JBAData.toModel(): JbaUserModel = JbaUserModel(id, loginName, email, presentableName)

fun JbaUserModel.fromModel(): JBAccountInfoService.JBAData = JBAccountInfoService.JBAData(id, loginName, email, presentableName)

/**
 * Converts providers one by one with the fromModel for JbaOAuthProviderModel, keeping list order;
 * an empty list stays empty.
 */
fun JbaServiceConfigurationModel.fromModel(): JBAccountInfoService.JbaServiceConfiguration =
  JBAccountInfoService.JbaServiceConfiguration(
    accountUrl,
    signupUrl,
    paymentMethodsUrl,
    authProviders.map { it.fromModel() }
  )

/**
 * The platform configuration exposes accessor methods rather than properties, and each provider is
 * converted by the JbaOAuthProvider toModel below.
 */
fun JBAccountInfoService.JbaServiceConfiguration.toModel(): JbaServiceConfigurationModel {
  return JbaServiceConfigurationModel(
    accountUrl(),
    signupUrl(),
    paymentMethodsUrl(),
    authProviders().map { it.toModel() }
  )
}

/**
 * Copies the four provider fields, including both logo URLs, without checking them.
 */
fun JBAccountInfoService.JbaOAuthProvider.toModel(): JbaOAuthProviderModel {
  return JbaOAuthProviderModel(id(), name(), logoUrl(), logoDarkUrl())
}

fun JbaOAuthProviderModel.fromModel(): JBAccountInfoService.JbaOAuthProvider {
  return JBAccountInfoService.JbaOAuthProvider(id, name, logoUrl, logoDarkUrl)
}

/**
 * The when has no else branch, so adding a LoginMode constant stops this from compiling until the
 * constant is mapped; the same holds for every enum mapping below.
 */
fun JBAccountInfoService.LoginMode.toModel(): LoginModeModel = when (this) {
  JBAccountInfoService.LoginMode.AUTO -> LoginModeModel.AUTO
  JBAccountInfoService.LoginMode.MANUAL -> LoginModeModel.MANUAL
}

fun LoginModeModel.fromModel(): JBAccountInfoService.LoginMode = when (this) {
  LoginModeModel.AUTO -> JBAccountInfoService.LoginMode.AUTO
  LoginModeModel.MANUAL -> JBAccountInfoService.LoginMode.MANUAL
}

/**
 * The compiler accepts this when without an else, which means it covers every LoginResult
 * subclass; a successful result also converts its nested user through JBAData.toModel.
 */
fun JBAccountInfoService.LoginResult.toModel(): LoginResultModel = when (this) {
  is JBAccountInfoService.LoginResult.LoginSuccessful ->
    LoginResult_SuccessfulModel(jbaUser().toModel())
  is JBAccountInfoService.LoginResult.LoginFailed ->
    LoginResult_FailedModel(errorMessage())
}

/**
 * The model classes are not checked for exhaustiveness here, so an else branch is needed, and any
 * other subclass fails with IllegalStateException from error().
 */
fun LoginResultModel.fromModel(): JBAccountInfoService.LoginResult = when (this) {
  is LoginResult_SuccessfulModel ->
    JBAccountInfoService.LoginResult.LoginSuccessful(jbaUser.fromModel())
  is LoginResult_FailedModel ->
    JBAccountInfoService.LoginResult.LoginFailed(errorMessage)
  else -> error("Unknown login result model: $this")
}

/**
 * A null expiry stays null. A non-null Instant becomes a java.util.Date, which keeps only
 * milliseconds: for example, 1.000000500 s after the epoch becomes 1000 ms and returns from
 * fromModel as exactly 1.000 s.
 */
fun JBAccountInfoService.JbaLicense.toModel(): JbaLicenseModel = JbaLicenseModel(
  licenseId(),
  jbaUserId(),
  licenseKind().toModel(),
  licensePack().toModel(),
  licenseeType().toModel(),
  licensedTo(),
  expiresOn()?.let { Date.from(it) }
)

/**
 * Arguments are positional. This call passes kind, licensee type, then pack, while toModel passes
 * kind, pack, then licensee type, so each call must stay in step with its own constructor.
 */
fun JbaLicenseModel.fromModel(): JBAccountInfoService.JbaLicense = JBAccountInfoService.JbaLicense(
  licenseId,
  jbaUserId,
  licenseKind.fromModel(),
  licenseeType.fromModel(),
  licensePack.fromModel(),
  licensedTo,
  expiresOn?.toInstant()
)

/**
 * Maps each license kind one to one by name; no entry falls back to a default.
 */
fun JBAccountInfoService.LicenseKind.toModel(): LicenseKindModel = when (this) {
  JBAccountInfoService.LicenseKind.STANDARD  -> LicenseKindModel.STANDARD
  JBAccountInfoService.LicenseKind.TRIAL     -> LicenseKindModel.TRIAL
  JBAccountInfoService.LicenseKind.FREE      -> LicenseKindModel.FREE
}

fun LicenseKindModel.fromModel(): JBAccountInfoService.LicenseKind = when (this) {
  LicenseKindModel.STANDARD  -> JBAccountInfoService.LicenseKind.STANDARD
  LicenseKindModel.TRIAL     -> JBAccountInfoService.LicenseKind.TRIAL
  LicenseKindModel.FREE      -> JBAccountInfoService.LicenseKind.FREE
}

/**
 * UNKNOWN is carried across as a real value, not used for missing data.
 */
fun JBAccountInfoService.LicenseeType.toModel(): LicenseeTypeModel = when (this) {
  JBAccountInfoService.LicenseeType.UNKNOWN    -> LicenseeTypeModel.UNKNOWN
  JBAccountInfoService.LicenseeType.COMPANY    -> LicenseeTypeModel.COMPANY
  JBAccountInfoService.LicenseeType.INDIVIDUAL -> LicenseeTypeModel.INDIVIDUAL
  JBAccountInfoService.LicenseeType.STUDENT    -> LicenseeTypeModel.STUDENT
  JBAccountInfoService.LicenseeType.OPENSOURCE -> LicenseeTypeModel.OPENSOURCE
  JBAccountInfoService.LicenseeType.CLASSROOM  -> LicenseeTypeModel.CLASSROOM
}

fun LicenseeTypeModel.fromModel(): JBAccountInfoService.LicenseeType = when (this) {
  LicenseeTypeModel.UNKNOWN    -> JBAccountInfoService.LicenseeType.UNKNOWN
  LicenseeTypeModel.COMPANY    -> JBAccountInfoService.LicenseeType.COMPANY
  LicenseeTypeModel.INDIVIDUAL -> JBAccountInfoService.LicenseeType.INDIVIDUAL
  LicenseeTypeModel.STUDENT    -> JBAccountInfoService.LicenseeType.STUDENT
  LicenseeTypeModel.OPENSOURCE -> JBAccountInfoService.LicenseeType.OPENSOURCE
  LicenseeTypeModel.CLASSROOM  -> JBAccountInfoService.LicenseeType.CLASSROOM
}

/**
 * The platform type LicensePack maps to the model type LicensePackKindModel; entries still match
 * one to one by name.
 */
fun JBAccountInfoService.LicensePack.toModel(): LicensePackKindModel = when (this) {
  JBAccountInfoService.LicensePack.ALL_PRODUCTS_PACK -> LicensePackKindModel.ALL_PRODUCTS_PACK
  JBAccountInfoService.LicensePack.DOTULTIMATE       -> LicensePackKindModel.DOTULTIMATE
  JBAccountInfoService.LicensePack.STUDENT           -> LicensePackKindModel.STUDENT
  JBAccountInfoService.LicensePack.NONE              -> LicensePackKindModel.NONE
}

fun LicensePackKindModel.fromModel(): JBAccountInfoService.LicensePack = when (this) {
  LicensePackKindModel.ALL_PRODUCTS_PACK -> JBAccountInfoService.LicensePack.ALL_PRODUCTS_PACK
  LicensePackKindModel.DOTULTIMATE       -> JBAccountInfoService.LicensePack.DOTULTIMATE
  LicensePackKindModel.STUDENT           -> JBAccountInfoService.LicensePack.STUDENT
  LicensePackKindModel.NONE              -> JBAccountInfoService.LicensePack.NONE
}

/**
 * AuthRequired is declared on JBAccountInfoService, not inside LicenseListResult, and it is
 * matched in the license, agreement and access-token hierarchies. Here it becomes a payload-free
 * LoginRequiredModel. RequestDeclined keeps both its error code and its message, while
 * RequestFailed keeps only the message.
 */
fun JBAccountInfoService.LicenseListResult.toModel(): LicenseListResultModel = when (this) {
  is JBAccountInfoService.LicenseListResult.LicenseList ->
    LicenseListResult_LicenseListModel(licenses().map { it.toModel() })
  is JBAccountInfoService.AuthRequired ->
    LicenseListResult_LoginRequiredModel()
  is JBAccountInfoService.LicenseListResult.RequestDeclined ->
    LicenseListResult_RequestDeclinedModel(errorCode(), message())
  is JBAccountInfoService.LicenseListResult.RequestFailed ->
    LicenseListResult_RequestFailedModel(errorMessage())
}

/**
 * Every LoginRequired model maps back to the single shared AuthRequired.INSTANCE, so the result
 * has no per-call identity; each license is rebuilt with JbaLicenseModel.fromModel.
 */
fun LicenseListResultModel.fromModel(): JBAccountInfoService.LicenseListResult = when (this) {
  is LicenseListResult_LicenseListModel ->
    JBAccountInfoService.LicenseListResult.LicenseList(licenses.map { it.fromModel() })
  is LicenseListResult_LoginRequiredModel ->
    JBAccountInfoService.AuthRequired.INSTANCE
  is LicenseListResult_RequestDeclinedModel ->
    JBAccountInfoService.LicenseListResult.RequestDeclined(errorCode, message)
  is LicenseListResult_RequestFailedModel ->
    JBAccountInfoService.LicenseListResult.RequestFailed(errorMessage)
  else -> error("Unknown license list result model: $this")
}

/**
 * Only the document name and text cross over.
 */
fun EndUserAgreement.Document.toModel(): AgreementDocumentModel =
  AgreementDocumentModel(name, text)

fun AgreementDocumentModel.fromModel(): EndUserAgreement.Document =
  EndUserAgreement.Document(name, text)

/**
 * newerDocument may be null, and the safe call passes null through rather than building an empty
 * document.
 */
fun JBAccountInfoService.AgreementAcceptanceResult.toModel(): AgreementAcceptanceResultModel = when (this) {
  is JBAccountInfoService.AgreementAcceptanceResult.AckAccepted ->
    AgreementAcceptanceResult_AckAcceptedModel(newerDocument()?.toModel())
  is JBAccountInfoService.AgreementAcceptanceResult.RequestFailed ->
    AgreementAcceptanceResult_RequestFailedModel(errorMessage())
  is JBAccountInfoService.AuthRequired ->
    AgreementAcceptanceResult_LoginRequiredModel()
}

/**
 * A null newerDocument stays null, and an unlisted model subclass throws IllegalStateException.
 */
fun AgreementAcceptanceResultModel.fromModel(): JBAccountInfoService.AgreementAcceptanceResult = when (this) {
  is AgreementAcceptanceResult_AckAcceptedModel ->
    JBAccountInfoService.AgreementAcceptanceResult.AckAccepted(newerDocument?.fromModel())
  is AgreementAcceptanceResult_RequestFailedModel ->
    JBAccountInfoService.AgreementAcceptanceResult.RequestFailed(errorMessage)
  is AgreementAcceptanceResult_LoginRequiredModel ->
    JBAccountInfoService.AuthRequired.INSTANCE
  else -> error("Unknown agreement acceptance result model: $this")
}

/**
 * RequestFailed keeps the HTTP status code along with the message, and the token string is copied
 * unchanged.
 */
fun JBAccountInfoService.AccessTokenResult.toModel(): AccessTokenResultModel = when (this) {
  is JBAccountInfoService.AccessTokenResult.AccessToken ->
    AccessTokenResult_AccessTokenModel(accessToken())
  is JBAccountInfoService.AccessTokenResult.RequestFailed ->
    AccessTokenResult_RequestFailedModel(httpStatusCode(), message())
  is JBAccountInfoService.AuthRequired ->
    AccessTokenResult_AuthRequiredModel()
}

/**
 * AuthRequired model values collapse to the shared AuthRequired.INSTANCE, and any other model
 * subclass fails through error().
 */
fun AccessTokenResultModel.fromModel(): JBAccountInfoService.AccessTokenResult = when (this) {
  is AccessTokenResult_AccessTokenModel ->
    JBAccountInfoService.AccessTokenResult.AccessToken(accessToken)
  is AccessTokenResult_RequestFailedModel ->
    JBAccountInfoService.AccessTokenResult.RequestFailed(httpStatusCode, message)
  is AccessTokenResult_AuthRequiredModel ->
    JBAccountInfoService.AuthRequired.INSTANCE
  else -> error("Unknown access token result model: $this")
}
