// Stand-in for the generated protocol models that carry account data across the split.
package com.jetbrains.rd.ide.model

import java.util.Date

data class JbaUserModel(val id: String, val loginName: String, val email: String?, val presentableName: String)

data class JbaOAuthProviderModel(val id: String, val name: String, val logoUrl: String, val logoDarkUrl: String)

data class JbaServiceConfigurationModel(val accountUrl: String, val signupUrl: String, val paymentMethodsUrl: String,
                                        val authProviders: List<JbaOAuthProviderModel>)

enum class LoginModeModel { AUTO, MANUAL }

abstract class LoginResultModel
data class LoginResult_SuccessfulModel(val jbaUser: JbaUserModel) : LoginResultModel()
data class LoginResult_FailedModel(val errorMessage: String) : LoginResultModel()

enum class LicenseKindModel { STANDARD, TRIAL, FREE }
enum class LicenseeTypeModel { UNKNOWN, COMPANY, INDIVIDUAL, STUDENT, OPENSOURCE, CLASSROOM }
enum class LicensePackKindModel { ALL_PRODUCTS_PACK, DOTULTIMATE, STUDENT, NONE }

data class JbaLicenseModel(val licenseId: String, val jbaUserId: String, val licenseKind: LicenseKindModel,
                           val licensePack: LicensePackKindModel, val licenseeType: LicenseeTypeModel,
                           val licensedTo: String, val expiresOn: Date?)

abstract class LicenseListResultModel
data class LicenseListResult_LicenseListModel(val licenses: List<JbaLicenseModel>) : LicenseListResultModel()
/**
 * As a plain class with no fields, this result equals only itself, while rd's generated equals
 * treats any two instances of the same class as equal.
 */
class LicenseListResult_LoginRequiredModel : LicenseListResultModel()
data class LicenseListResult_RequestDeclinedModel(val errorCode: String, val message: String) : LicenseListResultModel()
data class LicenseListResult_RequestFailedModel(val errorMessage: String) : LicenseListResultModel()

data class AgreementDocumentModel(val name: String, val text: String)

abstract class AgreementAcceptanceResultModel
data class AgreementAcceptanceResult_AckAcceptedModel(val newerDocument: AgreementDocumentModel?) : AgreementAcceptanceResultModel()
data class AgreementAcceptanceResult_RequestFailedModel(val errorMessage: String) : AgreementAcceptanceResultModel()
/**
 * Equality here is by identity as well, where rd's generated equals compares only the class of a
 * model that has no fields.
 */
class AgreementAcceptanceResult_LoginRequiredModel : AgreementAcceptanceResultModel()

abstract class AccessTokenResultModel
data class AccessTokenResult_AccessTokenModel(val accessToken: String) : AccessTokenResultModel()
data class AccessTokenResult_RequestFailedModel(val httpStatusCode: Int, val message: String) : AccessTokenResultModel()
class AccessTokenResult_AuthRequiredModel : AccessTokenResultModel()
